// Stand-in for the app's own backend, which can't be had: a small in-memory HTTP server on 127.0.0.1.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the app's server API (accounts, sync, notebook types, notices, app version, files).
 * Users and their data live in memory; notebook types, notices and the version come from a data
 * file, and the files they name from the "files" folder beside it.
 */
public class BackendServer {

    public static final String DEFAULT_DATA = "stubs/backend/data.json";
    private static final String SESSION_COOKIE = "UPEN_SESSION";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final JsonObject data;
    private final File filesDir;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();

    /** One registered user and everything synced under it. */
    private static class Account {
        JsonObject profile;
        int updateCount;
        final Map<String, JsonObject> notebooks = new LinkedHashMap<>();
        final Map<String, JsonObject> notes = new LinkedHashMap<>();
        final Map<String, Integer> deletedNotebooks = new LinkedHashMap<>();
        final Map<String, Integer> deletedNotes = new LinkedHashMap<>();
        final Map<String, JsonObject> pens = new LinkedHashMap<>();
        final Map<String, byte[]> contents = new HashMap<>();
    }

    /** Binds 127.0.0.1 at port (0 = any free port) and starts serving. */
    public BackendServer(int port, String dataPath) throws IOException {
        File dataFile = new File(dataPath == null ? DEFAULT_DATA : dataPath);
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address the app takes as -Dupen.server. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9099;
        BackendServer backend = new BackendServer(port, args.length > 1 ? args[1] : null);
        System.out.println("Backend listening at " + backend.getAddress());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] segments = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8");
            }
            String path = String.join("/", segments);
            byte[] body = ex.getRequestBody().readAllBytes();

            // Public endpoints
            if (method.equals("GET") && path.equals("noteapp/api/notebook-types")) {
                sendJson(ex, 200, data.get("notebookTypes"));
            } else if (method.equals("GET") && path.equals("app/version/android")) {
                sendJson(ex, 200, data.get("version"));
            } else if (method.equals("GET") && segments.length == 4 && path.startsWith("upenfile/api/files/")) {
                sendFile(ex, segments[3]);
            } else if (method.equals("GET") && segments.length == 4 && path.startsWith("auth/accountExists/")) {
                JsonObject r = new JsonObject();
                r.addProperty("exists", accounts.containsKey(segments[2] + "/" + segments[3]) ? 1 : 0);
                sendJson(ex, 200, r);
            } else if (method.equals("POST") && path.equals("uaa/api/register")) {
                register(ex, parse(body));
            } else if (method.equals("POST") && path.equals("auth/login")) {
                login(ex, parse(body));
            } else {
                Account a = sessionAccount(ex);
                if (a == null) {
                    send(ex, 401, null, null);
                } else {
                    userScoped(ex, a, method, path, segments, body);
                }
            }
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException
                | UnsupportedOperationException e) {
            // Malformed JSON, number or form body
            send(ex, 400, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private void userScoped(HttpExchange ex, Account a, String method, String path, String[] segments, byte[] body)
            throws IOException {
        if (method.equals("GET") && path.equals("uaa/api/account")) {
            sendJson(ex, 200, a.profile);
        } else if (method.equals("GET") && path.equals("uaa/api/readHeadImage")) {
            String headImg = a.profile.has("headImg") && !a.profile.get("headImg").isJsonNull()
                    ? a.profile.get("headImg").getAsString() : "";
            sendFile(ex, headImg.replaceAll("[?#].*$", "").replaceAll("^.*/", ""));
        } else if (method.equals("GET") && path.equals("auth/tokenVerify")) {
            JsonObject r = new JsonObject();
            r.addProperty("code", 200);
            sendJson(ex, 200, r);
        } else if (method.equals("GET") && path.equals("mc/api/notices/getNoticesAfterLastSyncTime")) {
            sendJson(ex, 200, data.get("notices"));
        } else if (method.equals("GET") && path.equals("noteapp/api/sync/userStatus")) {
            JsonObject r = new JsonObject();
            r.addProperty("updateCount", a.updateCount);
            sendJson(ex, 200, r);
        } else if (method.equals("GET") && path.equals("noteapp/api/sync/getChunk")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            int afterUsn = Integer.parseInt(q.getOrDefault("afterUsn", "0"));
            int maxEntries = Integer.parseInt(q.getOrDefault("maxEntries", "100"));
            if (maxEntries <= 0) {
                throw new IllegalArgumentException("maxEntries");
            }
            sendJson(ex, 200, chunk(a, afterUsn, maxEntries));
        } else if (method.equals("POST") && path.equals("noteapp/api/pens")) {
            JsonObject pen = parse(body);
            String id = requireId(pen);
            JsonObject stored = a.pens.get(id);
            if (stored != null && stored.has("remark") && !stored.get("remark").isJsonNull()
                    && !stored.get("remark").getAsString().isEmpty()) {
                pen.add("remark", stored.get("remark"));
            }
            a.pens.put(id, pen);
            sendJson(ex, 200, pen);
        } else if ((method.equals("POST") || method.equals("PUT")) && path.equals("noteapp/api/notebooks")) {
            sendJson(ex, 200, upsert(a, a.notebooks, a.deletedNotebooks, parse(body)));
        } else if ((method.equals("POST") || method.equals("PUT")) && path.equals("noteapp/api/notes")) {
            sendJson(ex, 200, upsert(a, a.notes, a.deletedNotes, parse(body)));
        } else if (method.equals("DELETE") && segments.length == 4 && path.startsWith("noteapp/api/notebooks/")) {
            if (a.notebooks.containsKey(segments[3])) {
                for (JsonObject note : new ArrayList<>(a.notes.values())) {
                    JsonElement nb = note.get("notebookId");
                    if (nb != null && !nb.isJsonNull() && nb.getAsString().equals(segments[3])) {
                        deleteNote(a, note.get("id").getAsString());
                    }
                }
                a.notebooks.remove(segments[3]);
                a.deletedNotebooks.put(segments[3], ++a.updateCount);
            }
            send(ex, 200, null, null);
        } else if (method.equals("DELETE") && segments.length == 4 && path.startsWith("noteapp/api/notes/")) {
            deleteNote(a, segments[3]);
            send(ex, 200, null, null);
        } else if (segments.length == 5 && path.startsWith("noteapp/api/notes/") && segments[4].equals("content")) {
            // Content goes with a live note; storing or reading it changes no usn.
            if (!a.notes.containsKey(segments[3])) {
                send(ex, 404, null, null);
            } else if (method.equals("POST")) {
                a.contents.put(segments[3], multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body));
                send(ex, 200, null, null);
            } else if (method.equals("GET") && a.contents.containsKey(segments[3])) {
                send(ex, 200, "application/octet-stream", a.contents.get(segments[3]));
            } else {
                send(ex, 404, null, null);
            }
        } else {
            send(ex, 404, null, null);
        }
    }

    private void register(HttpExchange ex, JsonObject info) throws IOException {
        String key = accountKey(info);
        if (accounts.containsKey(key)) {
            send(ex, 409, null, null);
            return;
        }
        Account a = new Account();
        a.profile = info.deepCopy();
        a.profile.remove("credential");
        a.profile.addProperty("id", accounts.size() + 1);
        accounts.put(key, a);
        sendJson(ex, 200, a.profile);
    }

    private void login(HttpExchange ex, JsonObject info) throws IOException {
        Account a = accounts.get(accountKey(info));
        if (a == null) {
            send(ex, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        JsonObject r = new JsonObject();
        r.addProperty("access_token", token);
        r.addProperty("refresh_token", UUID.randomUUID().toString());
        r.addProperty("expires_in", 86400);
        sendJson(ex, 200, r);
    }

    private static String accountKey(JsonObject info) {
        JsonElement type = info.get("identityType");
        JsonElement id = info.get("identifier");
        if (type == null || type.isJsonNull() || id == null || id.isJsonNull()
                || type.getAsString().isEmpty() || id.getAsString().isEmpty()) {
            throw new IllegalArgumentException("identityType and identifier are required");
        }
        return type.getAsString() + "/" + id.getAsString();
    }

    private Account sessionAccount(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) {
                        return sessions.get(kv[1]);
                    }
                }
            }
        }
        return null;
    }

    /** Stores the object as received under its id, with a new usn and isDirty 0. */
    private static JsonObject upsert(Account a, Map<String, JsonObject> live, Map<String, Integer> deleted,
                                     JsonObject obj) {
        String id = requireId(obj);
        obj.addProperty("usn", ++a.updateCount);
        obj.addProperty("isDirty", 0);
        deleted.remove(id);
        live.put(id, obj);
        return obj;
    }

    private static void deleteNote(Account a, String id) {
        if (a.notes.remove(id) != null) {
            a.contents.remove(id);
            a.deletedNotes.put(id, ++a.updateCount);
        }
    }

    private static String requireId(JsonObject obj) {
        JsonElement id = obj.get("id");
        if (id == null || id.isJsonNull() || id.getAsString().isEmpty()) {
            throw new IllegalArgumentException("id is required");
        }
        return id.getAsString();
    }

    /** Entries after afterUsn in usn order, at most maxEntries of them over the four lists. */
    private static JsonObject chunk(Account a, int afterUsn, int maxEntries) {
        List<Object[]> entries = new ArrayList<>();
        for (JsonObject nb : a.notebooks.values()) {
            entries.add(new Object[]{nb.get("usn").getAsInt(), "notebooks", nb});
        }
        for (JsonObject note : a.notes.values()) {
            entries.add(new Object[]{note.get("usn").getAsInt(), "notes", note});
        }
        for (Map.Entry<String, Integer> e : a.deletedNotebooks.entrySet()) {
            entries.add(new Object[]{e.getValue(), "deletedNotebookIds", e.getKey()});
        }
        for (Map.Entry<String, Integer> e : a.deletedNotes.entrySet()) {
            entries.add(new Object[]{e.getValue(), "deletedNoteIds", e.getKey()});
        }
        entries.removeIf(e -> (Integer) e[0] <= afterUsn);
        entries.sort((x, y) -> Integer.compare((Integer) x[0], (Integer) y[0]));

        JsonObject chunk = new JsonObject();
        for (String list : new String[]{"notebooks", "notes", "deletedNotebookIds", "deletedNoteIds"}) {
            chunk.add(list, new JsonArray());
        }
        Integer high = null;
        for (Object[] e : entries.subList(0, Math.min(maxEntries, entries.size()))) {
            high = (Integer) e[0];
            if (e[2] instanceof JsonObject) {
                chunk.getAsJsonArray((String) e[1]).add((JsonObject) e[2]);
            } else {
                chunk.getAsJsonArray((String) e[1]).add((String) e[2]);
            }
        }
        chunk.addProperty("chunkHighUsn", high);
        chunk.addProperty("hasData", high != null);
        return chunk;
    }

    /** The bytes of the multipart/form-data part named "file". */
    private static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new IllegalArgumentException("not multipart");
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replaceAll(";.*$", "")
                .replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersAt = start + delimiter.length + 2;
            int dataAt = indexOf(body, headerEnd, headersAt);
            int next = indexOf(body, delimiter, headersAt);
            if (dataAt < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersAt, dataAt - headersAt, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                dataAt += headerEnd.length;
                // the part's data ends with the CRLF before the next delimiter
                return Arrays.copyOfRange(body, dataAt, next - 2);
            }
            start = next;
        }
        throw new IllegalArgumentException("no part named file");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File file = new File(filesDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, null, null);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json;charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
