// Stand-in for the maker's servers (API v4 JSON-RPC, API v5 REST with its auth server, the feeds
// service and the static covers), written from the app's callers. It works on a data folder
// (stubs/server/data) and keeps the tokens and download tickets it hands out in memory.
//
// Paths under http://127.0.0.1:<port>:
//   /4.0/<service>      API v4, JSON-RPC 2.0 POSTs: {"jsonrpc","method","id","params"} ->
//                       {"jsonrpc","id","result":{"value":...}} or {"jsonrpc","id","error":{"code","message"}}.
//   /auth/oauth2/...    V5 auth server (AuthService).
//   /v5/...             V5 api: users/me, users/me/rights, synchronize, feeds (FeedsService).
//   /static/thumbnail/{issue|title}/<mid>/front/<any name>   covers, data/covers/<mid>.png.
//   /access/<ticket mid>/download.complete   GET (Range "bytes=<from>-" -> 206) or HEAD: the issue
//                       archive, a tar.gz of data/release (manifest.xml, product/: material.xml,
//                       issue.pdf, images, boxes, summary), the same for every issue; 403 when the ticket is unknown or expired.
// The code hides these names, so they are picked here (the clients under com.evdarix.networking use
// the same): V4 services "member" (authenticate), "rights" (get_compiled_rights, get_rights),
// "catalog" (get_catalog; get_issues_for_version: version mid, end_date "yyyy-MM-dd" (included), limit,
// kiosk/members for has_right, newest first), "issue" (retrieve: issue mid, accept_formats; an empty
// list for an unknown mid), "term" (retrieve: the terms of terms.json), "category" (retrieve: the categories of
// categories.json, each with its title mids), "device" (register), "stats"
// (add_hits), "purchase" (purchase_with_term; purchase_with_issue: issue, product_id, receipt, device_id), "ticket" (create: issue, format, device_id, members
// (account mids) -> {"mid","lifetime"} when the issue is free or the rights of the device or members
// cover it (an add-in through its issue); create_for_preview: preview, format; renew: ticket, lifetime),
// "search" (Search: the articles of the sample release's summary, which every issue serves, searched in
// their title and abstract (the summary's abbrev, else subtitle), case and accents ignored, ads left out;
// light_search: search_text, phrase (the text as one phrase, else each word), fields (["title",
// "abstract"]), issue_mid, date (issue dated on or after) -> {"results": [{"mid" (the summary's article
// UUID), "title", "highlights" (extracts of the matching fields)}], "suggestion"}; search: search_text
// (each word), page (from 1), date, titles (title mids, empty for all) -> {"page", "nb_pages",
// "nb_results", "results": 10 a page, newest issue first, [{"mid", "title", "abstract", "highlights",
// "page", "issue_mid", "issue_name"}], "suggestion"}; "suggestion", only for a text with no hit: the
// text with a word replaced by a close word of the articles, [{"text", "score", "freq"}], best first);
// V4 errors -42001 unknown kiosk (point of sale / basic auth), -42002 unknown member database,
// -42204 unknown member, -42211 wrong password, -42203 disabled account, -32601 unknown method,
// -42401 unknown term, -42102 unknown version, -42101 unknown issue or format, -42302 no right on the issue,
// -42301 ticket expired or unknown (burnt). Auth paths: POST oauth2/token/device, oauth2/token/refresh (400 when the
// refresh token is unknown), oauth2/authorize (-> login page url), oauth2/login (JSON or form
// post; 302 to redirect_uri#access_token=..&refresh_token=..&expires_in=..&state=..; 401 on bad
// credentials), GET oauth2/login (the HTML login page), POST oauth2/logout/sso (-> logout page
// url), GET oauth2/logout (revokes, 302 to redirect_uri), POST oauth2/logout (revokes, 204).
// Feeds: GET v5/feeds (categories), v5/feeds/<id>?page=<n> (Atom page), v5/feeds/articles/<id>
// (Atom feed of one entry), v5/feeds/me ({"access"}). A missing, unknown or expired token -> 401.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendServer {

    private final HttpServer httpServer;
    final Store store;
    final Search search;
    final Gson gson = new Gson();

    private BackendServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        search = new Search(store, new File(dataDir, "release"));
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiV4 apiV4 = new ApiV4(this);
        ApiV5 apiV5 = new ApiV5(this);
        httpServer.createContext("/4.0/", exchange -> handle(exchange, apiV4::handle));
        httpServer.createContext("/auth/", exchange -> handle(exchange, apiV5::handleAuth));
        httpServer.createContext("/v5/", exchange -> handle(exchange, apiV5::handleApi));
        httpServer.createContext("/static/", exchange -> handle(exchange, this::handleStatic));
        httpServer.createContext("/access/", exchange -> handle(exchange, this::handleAccess));
        httpServer.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer server = new BackendServer(port, dataDir);
        server.httpServer.start();
        return server;
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ ; the services are under 4.0/, v5/, auth/ and static/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** java server.BackendServer [port] [dataDir] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BackendServer server = start(port, dataDir);
        System.out.println("Backend stand-in on " + server.baseUrl() + " with data " + dataDir.getAbsolutePath());
    }

    interface Handler {
        void handle(HttpExchange exchange, String path) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String context = exchange.getHttpContext().getPath();
            handler.handle(exchange, path.substring(context.length()));
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error("server_error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void handleStatic(HttpExchange exchange, String path) throws IOException {
        // thumbnail/<issue|title>/<mid>/front/<name>
        String[] parts = path.split("/");
        File cover = parts.length >= 3 && parts[0].equals("thumbnail") ? store.cover(parts[2]) : null;
        if (cover == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", java.nio.file.Files.readAllBytes(cover.toPath()));
    }

    /** <ticket>/download.complete: the archive, from the Range start when one is asked. */
    private void handleAccess(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 2 || !parts[1].equals("download.complete") || store.liveTicket(parts[0]) == null) {
            send(exchange, 403, "text/plain", "no valid ticket".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] archive = store.archive;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-");
        int from = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (partial && from >= archive.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
            send(exchange, 416, null, new byte[0]);
            return;
        }
        if (partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(archive.length - from));
            exchange.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        send(exchange, partial ? 206 : 200, "application/octet-stream", java.util.Arrays.copyOfRange(archive, from, archive.length));
    }

    // region helpers

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        String text = body(exchange);
        JsonElement element = text.isBlank() ? null : JsonParser.parseString(text);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** Query string or form body fields. */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonObject error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("error_description", description);
        return error;
    }

    void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, null, new byte[0]);
    }

    // endregion
}
