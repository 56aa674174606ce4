/*
 * Part of the stand-in for the app's backend, which cannot be had here (see BackendServer).
 * A small JSON reader and writer on plain Java types, so the server needs only the JDK.
 */
package com.bratarel.print4d.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null, and writes
 * these types back as JSON.
 */
final class Json {

    private final String text;
    private int pos;

    private Json(String pText) {
        text = pText;
    }

    /**
     * @throws IllegalArgumentException for text that is no JSON
     */
    static Object parse(String pText) {
        Json json = new Json(pText);
        Object value = json.value();
        json.skipSpace();
        if (json.pos != pText.length()) {
            throw json.error();
        }
        return value;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Invalid JSON at " + pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char next() {
        skipSpace();
        if (pos >= text.length()) {
            throw error();
        }
        return text.charAt(pos);
    }

    private void expect(char pChar) {
        if (next() != pChar) {
            throw error();
        }
        pos++;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            if (next() == '}') {
                pos++;
                return map;
            }
            do {
                if (next() != '"') {
                    throw error();
                }
                String key = string();
                expect(':');
                map.put(key, value());
            } while (more('}'));
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            if (next() == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
            } while (more(']'));
            return list;
        }
        if (c == '"') {
            return string();
        }
        for (String literal : new String[] {"true", "false", "null"}) {
            if (text.startsWith(literal, pos)) {
                pos += literal.length();
                return literal.equals("null") ? null : Boolean.valueOf(literal);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    /**
     * After a member: true for a comma, false for the closing character.
     */
    private boolean more(char pClose) {
        char c = next();
        pos++;
        if (c == ',') {
            return true;
        }
        if (c != pClose) {
            throw error();
        }
        return false;
    }

    private String string() {
        StringBuilder result = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return result.toString();
            }
            if (c != '\\') {
                result.append(c);
                continue;
            }
            char e = text.charAt(pos++);
            switch (e) {
                case 'n': result.append('\n'); break;
                case 't': result.append('\t'); break;
                case 'r': result.append('\r'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'u':
                    result.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: result.append(e);
            }
        }
    }

    static String write(Object pValue) {
        StringBuilder out = new StringBuilder();
        write(pValue, out);
        return out.toString();
    }

    private static void write(Object pValue, StringBuilder pOut) {
        if (pValue instanceof Map) {
            pOut.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
                if (!first) {
                    pOut.append(',');
                }
                first = false;
                write(String.valueOf(entry.getKey()), pOut);
                pOut.append(':');
                write(entry.getValue(), pOut);
            }
            pOut.append('}');
        } else if (pValue instanceof List) {
            pOut.append('[');
            boolean first = true;
            for (Object item : (List<?>) pValue) {
                if (!first) {
                    pOut.append(',');
                }
                first = false;
                write(item, pOut);
            }
            pOut.append(']');
        } else if (pValue instanceof String) {
            pOut.append('"');
            for (char c : ((String) pValue).toCharArray()) {
                if (c == '"' || c == '\\') {
                    pOut.append('\\').append(c);
                } else if (c < 0x20) {
                    pOut.append(String.format("\\u%04x", (int) c));
                } else {
                    pOut.append(c);
                }
            }
            pOut.append('"');
        } else {
            pOut.append(pValue);
        }
    }
}
