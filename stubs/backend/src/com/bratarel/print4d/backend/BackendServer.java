/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's requests from the data in stubs/backend/data and from what the app sent.
 * Needs the JDK and Gson. Alone (see the README): java -cp <classes>:<gson jar>
 * com.bratarel.print4d.backend.BackendServer [port [data folder]]
 * (port 8089 and the folder stubs/backend/data, relative to the working folder, by default).
 */
package com.bratarel.print4d.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Endpoints (all under http://127.0.0.1:port/):
 * <ul>
 * <li>POST login {"deviceId"} answers {"userId"} and sets the session cookie; every path below up
 * to recognition needs that cookie (401 without a known session)</li>
 * <li>GET channels/asset/{assetId}, GET channels/reference/{referenceId}: the channel with
 * selectedAssetId and this user's bookmarked/notify per asset (404 unknown)</li>
 * <li>GET search?q=: {"assets":[{"id","title","previewUrl"}]} of assets whose title contains q</li>
 * <li>GET/POST me/bookmarks {"assetId","notify"}, DELETE me/bookmarks?assetId=</li>
 * <li>GET/POST me/push {"registrationId"}</li>
 * <li>POST recognition (a JPEG or PNG): {"assetId"} of the matching reference image, else 404</li>
 * <li>POST gcm/register, gcm/unregister (form field regId): the GCM test server</li>
 * <li>GET layers/{assetId}/{layerId}: HTML page of the layer; GET imprint; GET images/{name}.png, media/{name}.mp4</li>
 * </ul>
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    private static final String HOST = "127.0.0.1";
    private static final int SIGNATURE_SIZE = 16;
    private static final int MATCH_THRESHOLD = 24;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final Object STATE = new Object();
    /** Parses into maps, lists, strings, booleans and Long or Double numbers; writes nulls and text as they are. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    private static HttpServer server;
    private static ExecutorService executor;
    private static File dataDir;
    private static List<Map<String, Object>> channels;
    private static final Map<String, int[]> signatures = new LinkedHashMap<>();
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Map<String, Boolean>> bookmarks = new HashMap<>();
    private static final Map<String, String> pushIds = new HashMap<>();
    private static final Set<String> gcmRegistrations = new LinkedHashSet<>();

    private BackendServer() {
    }

    public static void main(String[] pArgs) throws IOException {
        if (pArgs.length > 1) {
            System.setProperty("backend.data", pArgs[1]);
        }
        start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in listening on http://" + HOST + ":" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts on the port with fresh state (no users, sessions or bookmarks), after stopping a
     * server this class runs already. The data folder is the system property backend.data, else
     * stubs/backend/data.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void start(int pPort) throws IOException {
        stop();
        dataDir = new File(System.getProperty("backend.data", "stubs/backend/data"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), pPort), 0);
        String base = "http://" + HOST + ":" + server.getAddress().getPort();
        String data = readText(new File(dataDir, "channels.json")).replace("${base}", base);
        synchronized (STATE) {
            channels = (List<Map<String, Object>>) ((Map<String, Object>) GSON.fromJson(data, Object.class)).get("channels");
            users.clear();
            sessions.clear();
            bookmarks.clear();
            pushIds.clear();
            gcmRegistrations.clear();
            signatures.clear();
            for (Map<String, Object> asset : allAssets()) {
                BufferedImage reference = ImageIO.read(new File(dataDir, "images/" + asset.get("referenceImage")));
                signatures.put((String) asset.get("id"), signature(reference));
            }
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange pExchange) throws IOException {
        try {
            String path = pExchange.getRequestURI().getPath();
            String method = pExchange.getRequestMethod();
            byte[] body = pExchange.getRequestBody().readAllBytes();
            Map<String, String> query = params(pExchange.getRequestURI().getRawQuery());
            String[] parts = path.substring(1).split("/");
            synchronized (STATE) {
                if (parts[0].matches("images|media") && parts.length == 2) {
                    File file = new File(dataDir, parts[0] + "/" + parts[1]);
                    if (parts[1].matches("[\\w.-]+\\.(png|mp4)") && file.isFile()) {
                        respond(pExchange, 200, URLConnection.guessContentTypeFromName(parts[1]), Files.readAllBytes(file.toPath()));
                    } else {
                        error(pExchange, 404, "No such file");
                    }
                } else if (path.equals("/imprint")) {
                    respond(pExchange, 200, HTML, readText(new File(dataDir, "imprint.html")).getBytes(StandardCharsets.UTF_8));
                } else if (parts[0].equals("layers") && parts.length == 3) {
                    layerPage(pExchange, parts[1], parts[2]);
                } else if (parts[0].equals("gcm") && parts.length == 2 && method.equals("POST")) {
                    gcm(pExchange, parts[1], params(new String(body, StandardCharsets.UTF_8)).get("regId"));
                } else if (path.equals("/login") && method.equals("POST")) {
                    login(pExchange, jsonBody(body));
                } else {
                    String user = sessionUser(pExchange);
                    if (user == null) {
                        error(pExchange, 401, "No session");
                    } else {
                        api(pExchange, user, method, path, parts, query, body);
                    }
                }
            }
        } catch (IllegalArgumentException | ClassCastException | JsonParseException e) {
            error(pExchange, 400, "Bad request: " + e.getMessage());
        } finally {
            pExchange.close();
        }
    }

    private static void api(HttpExchange pExchange, String pUser, String pMethod, String pPath, String[] pParts,
                            Map<String, String> pQuery, byte[] pBody) throws IOException {
        Map<String, Boolean> marks = bookmarks.computeIfAbsent(pUser, k -> new LinkedHashMap<>());
        if (pParts[0].equals("channels") && pParts.length == 3 && pMethod.equals("GET")) {
            Map<String, Object> asset = null;
            for (Map<String, Object> next : allAssets()) {
                Object key = pParts[1].equals("reference") ? next.get("referenceId") : next.get("id");
                if (pParts[2].equalsIgnoreCase(String.valueOf(key))) {
                    asset = next;
                }
            }
            if (asset == null || !(pParts[1].equals("asset") || pParts[1].equals("reference"))) {
                error(pExchange, 404, "No such asset");
            } else {
                respondJson(pExchange, channelFor(asset, marks));
            }
        } else if (pPath.equals("/search") && pMethod.equals("GET")) {
            String q = pQuery.getOrDefault("q", "").toLowerCase();
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> asset : allAssets()) {
                if (((String) asset.get("title")).toLowerCase().contains(q)) {
                    found.add(map("id", asset.get("id"), "title", asset.get("title"), "previewUrl", asset.get("previewUrl")));
                }
            }
            respondJson(pExchange, map("assets", found));
        } else if (pPath.equals("/me/bookmarks")) {
            Map<String, Object> data = new HashMap<>(pQuery);
            if (pBody.length > 0) {
                data.putAll(jsonBody(pBody));
            }
            bookmarks(pExchange, pMethod, marks, data);
        } else if (pPath.equals("/me/push") && pMethod.equals("POST")) {
            Object regId = jsonBody(pBody).get("registrationId");
            if (!(regId instanceof String) || ((String) regId).isEmpty()) {
                error(pExchange, 400, "registrationId missing");
            } else {
                pushIds.put(pUser, (String) regId);
                respondJson(pExchange, map("userId", pUser, "registrationId", regId));
            }
        } else if (pPath.equals("/me/push") && pMethod.equals("GET")) {
            respondJson(pExchange, map("userId", pUser, "registrationId", pushIds.get(pUser)));
        } else if (pPath.equals("/recognition") && pMethod.equals("POST")) {
            BufferedImage photo = ImageIO.read(new ByteArrayInputStream(pBody));
            if (photo == null) {
                error(pExchange, 400, "No image");
                return;
            }
            int[] photoSignature = signature(photo);
            String best = null;
            double bestDifference = MATCH_THRESHOLD;
            for (Map.Entry<String, int[]> entry : signatures.entrySet()) {
                double difference = 0;
                for (int i = 0; i < photoSignature.length; i++) {
                    difference += Math.abs(photoSignature[i] - entry.getValue()[i]);
                }
                difference /= photoSignature.length;
                if (difference < bestDifference) {
                    bestDifference = difference;
                    best = entry.getKey();
                }
            }
            if (best == null) {
                error(pExchange, 404, "No asset matches");
            } else {
                respondJson(pExchange, map("assetId", best));
            }
        } else {
            error(pExchange, 404, "Unknown path");
        }
    }

    private static void login(HttpExchange pExchange, Map<String, Object> pBody) throws IOException {
        Object deviceId = pBody.get("deviceId");
        if (!(deviceId instanceof String) || ((String) deviceId).isEmpty()) {
            error(pExchange, 400, "deviceId missing");
            return;
        }
        String userId = users.computeIfAbsent((String) deviceId, k -> "u" + (users.size() + 1));
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        pExchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Domain=" + HOST + "; Path=/");
        respondJson(pExchange, map("userId", userId));
    }

    private static String sessionUser(HttpExchange pExchange) {
        for (String header : pExchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("session") && sessions.containsKey(nameValue[1])) {
                    return sessions.get(nameValue[1]);
                }
            }
        }
        return null;
    }

    /**
     * POST stores or updates the bookmark with its notify flag, DELETE removes it (answering
     * deleted false when there was none), GET lists them.
     */
    private static void bookmarks(HttpExchange pExchange, String pMethod, Map<String, Boolean> pMarks,
                                  Map<String, Object> pData) throws IOException {
        if (pMethod.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Boolean> mark : pMarks.entrySet()) {
                list.add(map("assetId", mark.getKey(), "notify", mark.getValue()));
            }
            respondJson(pExchange, map("bookmarks", list));
            return;
        }
        Map<String, Object> asset = findAsset(String.valueOf(pData.get("assetId")));
        if (asset == null) {
            error(pExchange, 404, "No such asset");
        } else if (pMethod.equals("POST")) {
            boolean notify = Boolean.TRUE.equals(pData.get("notify"));
            pMarks.put((String) asset.get("id"), notify);
            respondJson(pExchange, map("assetId", asset.get("id"), "notify", notify));
        } else if (pMethod.equals("DELETE")) {
            respondJson(pExchange, map("assetId", asset.get("id"), "deleted", pMarks.remove(asset.get("id")) != null));
        } else {
            error(pExchange, 405, "Method not allowed");
        }
    }

    private static void gcm(HttpExchange pExchange, String pAction, String pRegId) throws IOException {
        if (pRegId == null || pRegId.isEmpty()) {
            error(pExchange, 400, "regId missing");
        } else if (pAction.equals("register")) {
            gcmRegistrations.add(pRegId);
            respondJson(pExchange, map("registered", true));
        } else if (pAction.equals("unregister")) {
            respondJson(pExchange, map("registered", false, "removed", gcmRegistrations.remove(pRegId)));
        } else {
            error(pExchange, 404, "Unknown path");
        }
    }

    /**
     * The channel of the asset as the app reads it, without the server's own asset keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> channelFor(Map<String, Object> pAsset, Map<String, Boolean> pMarks) {
        Map<String, Object> channel = new LinkedHashMap<>(channelOf(pAsset));
        channel.put("selectedAssetId", pAsset.get("id"));
        List<Object> assets = new ArrayList<>();
        for (Map<String, Object> next : (List<Map<String, Object>>) channel.get("assets")) {
            Map<String, Object> asset = new LinkedHashMap<>(next);
            asset.remove("referenceId");
            asset.remove("referenceImage");
            Boolean notify = pMarks.get(asset.get("id"));
            asset.put("bookmarked", notify != null);
            asset.put("notify", Boolean.TRUE.equals(notify));
            assets.add(asset);
        }
        channel.put("assets", assets);
        return channel;
    }

    /**
     * Title, description and, for a tiles_tab, links to the channel's other layers and assets and
     * to the app's page commands (bratarel://...).
     */
    @SuppressWarnings("unchecked")
    private static void layerPage(HttpExchange pExchange, String pAssetId, String pLayerId) throws IOException {
        Map<String, Object> asset = findAsset(pAssetId);
        Map<String, Object> layer = null;
        if (asset != null) {
            for (Map<String, Object> next : (List<Map<String, Object>>) channelOf(asset).get("layers")) {
                if (pLayerId.equalsIgnoreCase((String) next.get("id")) && ((List<String>) asset.get("layerIds")).contains(next.get("id"))) {
                    layer = next;
                }
            }
        }
        if (layer == null) {
            error(pExchange, 404, "No such layer");
            return;
        }
        Map<String, Object> channel = channelOf(asset);
        String title = escape(String.valueOf(layer.get("title")));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>")
                .append(layer.getOrDefault("description", ""));
        if ("tiles_tab".equals(layer.get("type"))) {
            html.append("<ul>");
            Map<String, Object> contact = null;
            List<Object> topItems = new ArrayList<>();
            for (Map<String, Object> next : (List<Map<String, Object>>) channel.get("layers")) {
                if (!String.valueOf(next.get("type")).endsWith("_tab")) {
                    html.append(link("?layerid=" + next.get("id"), next.get("title")));
                }
                if (contact == null && "contact".equals(next.get("type"))) {
                    contact = next;
                }
            }
            for (Map<String, Object> next : (List<Map<String, Object>>) channel.get("assets")) {
                topItems.add(map("t", next.get("title"), "a", next.get("id")));
                if (next != asset) {
                    html.append(link("?assetid=" + next.get("id"), next.get("title")));
                }
            }
            html.append(link("bratarel://settitle?title=" + encode((String) layer.get("title")), "Set title"))
                    .append(link("bratarel://settopnavigationitems?data=" + encode(GSON.toJson(map("t", channel.get("title"), "i", topItems))), "Pages"))
                    .append(link("bratarel://scan?callback=" + encode("scanned(_{assetId}_)"), "Scan"));
            if (contact != null) {
                html.append(link("bratarel://actionsheet?data=" + encode(GSON.toJson(map("t", "contact",
                        "a", Arrays.asList("call", "mail", "maps", "addressbook", "homepage"), "l", contact))), "Contact"));
            }
            html.append("</ul><p id=\"scanned\"></p><script>function scanned(id){document.getElementById('scanned').textContent=id;}</script>");
        }
        html.append("</body></html>");
        respond(pExchange, 200, HTML, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String link(String pHref, Object pText) {
        return "<li><a href=\"" + escape(pHref) + "\">" + escape(String.valueOf(pText)) + "</a></li>";
    }

    /**
     * Mean grey of a 16x16 grid over the picture, whatever its size.
     */
    private static int[] signature(BufferedImage pImage) {
        long[] sums = new long[SIGNATURE_SIZE * SIGNATURE_SIZE];
        int[] counts = new int[sums.length];
        int width = pImage.getWidth();
        int height = pImage.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = pImage.getRGB(x, y);
                int grey = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                int cell = (y * SIGNATURE_SIZE / height) * SIGNATURE_SIZE + x * SIGNATURE_SIZE / width;
                sums[cell] += grey;
                counts[cell]++;
            }
        }
        int[] result = new int[sums.length];
        for (int i = 0; i < sums.length; i++) {
            result[i] = counts[i] == 0 ? 0 : (int) (sums[i] / counts[i]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> allAssets() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> channel : channels) {
            result.addAll((List<Map<String, Object>>) channel.get("assets"));
        }
        return result;
    }

    private static Map<String, Object> findAsset(String pAssetId) {
        for (Map<String, Object> asset : allAssets()) {
            if (String.valueOf(asset.get("id")).equalsIgnoreCase(pAssetId)) {
                return asset;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> channelOf(Map<String, Object> pAsset) {
        for (Map<String, Object> channel : channels) {
            if (((List<Object>) channel.get("assets")).contains(pAsset)) {
                return channel;
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... pKeysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pKeysAndValues.length; i += 2) {
            result.put((String) pKeysAndValues[i], pKeysAndValues[i + 1]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(byte[] pBody) {
        Object body = GSON.fromJson(new String(pBody, StandardCharsets.UTF_8), Object.class);
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("No JSON object");
        }
        return (Map<String, Object>) body;
    }

    private static Map<String, String> params(String pEncoded) {
        Map<String, String> result = new HashMap<>();
        if (pEncoded != null && !pEncoded.isEmpty()) {
            for (String pair : pEncoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String encode(String pValue) {
        return URLEncoder.encode(pValue, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String readText(File pFile) throws IOException {
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }

    private static void respondJson(HttpExchange pExchange, Object pValue) throws IOException {
        respond(pExchange, 200, JSON, GSON.toJson(pValue).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange pExchange, int pStatus, String pMessage) throws IOException {
        respond(pExchange, pStatus, JSON, GSON.toJson(map("error", pMessage)).getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange pExchange, int pStatus, String pType, byte[] pBody) throws IOException {
        pExchange.getResponseHeaders().set("Content-Type", pType);
        pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
        pExchange.getResponseBody().write(pBody);
    }
}
