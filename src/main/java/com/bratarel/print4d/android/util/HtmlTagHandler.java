package com.bratarel.print4d.android.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/**
 * Adds the list tags Html.fromHtml does not render: ul and ol with their li items, as bullets or
 * numbers, indented by nesting depth.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /** Open lists, innermost last: 0 for ul, otherwise the next number of the ol */
    private final Stack<Integer> lists = new Stack<>();

    @Override
    public void handleTag(boolean pOpening, String pTag, Editable pOutput, XMLReader pXmlReader) {
        if ("ul".equalsIgnoreCase(pTag) || "ol".equalsIgnoreCase(pTag)) {
            if (pOpening) {
                lists.push("ol".equalsIgnoreCase(pTag) ? 1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            startNewLine(pOutput);
        } else if ("li".equalsIgnoreCase(pTag)) {
            startNewLine(pOutput);
            if (pOpening) {
                for (int i = 1; i < lists.size(); i++) {
                    pOutput.append("    ");
                }
                if (!lists.isEmpty() && lists.peek() > 0) {
                    int number = lists.pop();
                    pOutput.append(number + ". ");
                    lists.push(number + 1);
                } else {
                    pOutput.append("\u2022 ");
                }
            }
        }
    }

    private static void startNewLine(Editable pOutput) {
        if (pOutput.length() > 0 && pOutput.charAt(pOutput.length() - 1) != '\n') {
            pOutput.append("\n");
        }
    }
}
