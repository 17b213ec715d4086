// Stand-in for the maker's API v5 (REST with bearer tokens), its auth server and its feeds service,
// part of the backend stand-in: see BackendServer for the paths it answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class ApiV5 {

    private final BackendServer server;
    private final Store store;

    ApiV5(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    // region auth server

    void handleAuth(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("oauth2/login")) {
            loginPage(exchange, BackendServer.form(exchange.getRequestURI().getRawQuery()), null);
            return;
        }
        if (method.equals("GET") && path.equals("oauth2/logout")) {
            Map<String, String> query = BackendServer.form(exchange.getRequestURI().getRawQuery());
            store.revoke(query.get("token"));
            BackendServer.redirect(exchange, query.get("redirect_uri"));
            return;
        }
        if (!method.equals("POST")) {
            server.sendJson(exchange, 404, BackendServer.error("not_found", path));
            return;
        }
        switch (path) {
            case "oauth2/token/device": deviceToken(exchange); break;
            case "oauth2/token/refresh": refreshToken(exchange); break;
            case "oauth2/authorize": authorize(exchange); break;
            case "oauth2/login": login(exchange); break;
            case "oauth2/logout/sso": logoutSso(exchange); break;
            case "oauth2/logout": logout(exchange); break;
            default: server.sendJson(exchange, 404, BackendServer.error("not_found", path));
        }
    }

    private JsonObject tokenJson(Store.Token token) {
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token.accessToken);
        json.addProperty("refresh_token", token.refreshToken);
        // The body carries no token_type, which OAuth 2.0 requires in a token response.
        json.addProperty("expires_in", store.tokenLifetime());
        return json;
    }

    private void deviceToken(HttpExchange exchange) throws IOException {
        JsonObject body = BackendServer.jsonBody(exchange);
        JsonObject client = store.client(BackendServer.string(body, "client_id"));
        String deviceId = BackendServer.string(body, "device_id");
        if (client == null || !client.get("client_secret").getAsString().equals(BackendServer.string(body, "client_secret"))) {
            server.sendJson(exchange, 401, BackendServer.error("invalid_client", "Unknown client or wrong secret"));
        } else if (deviceId == null || deviceId.isEmpty()
                || !client.get("device_database").getAsString().equals(BackendServer.string(body, "member_database_mid"))) {
            server.sendJson(exchange, 400, BackendServer.error("invalid_request", "device_id or device database"));
        } else {
            server.sendJson(exchange, 200, tokenJson(store.issue("device", deviceId)));
        }
    }

    private void refreshToken(HttpExchange exchange) throws IOException {
        JsonObject body = BackendServer.jsonBody(exchange);
        Store.Token token = store.client(BackendServer.string(body, "client_id")) == null
                ? null : store.refresh(BackendServer.string(body, "refresh_token"));
        if (token == null) {
            server.sendJson(exchange, 400, BackendServer.error("invalid_grant", "Unknown refresh token"));
        } else {
            server.sendJson(exchange, 200, tokenJson(token));
        }
    }

    private String authBase(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/auth/";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        JsonObject body = BackendServer.jsonBody(exchange);
        if (store.client(BackendServer.string(body, "client_id")) == null
                || !store.isMemberDatabase(BackendServer.string(body, "member_database_mid"))) {
            server.sendJson(exchange, 400, BackendServer.error("invalid_request", "Unknown client or member database"));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("url", authBase(exchange) + "oauth2/login?client_id=" + encode(BackendServer.string(body, "client_id"))
                + "&state=" + encode(BackendServer.string(body, "state"))
                + "&redirect_uri=" + encode(BackendServer.string(body, "redirect_uri")));
        server.sendJson(exchange, 200, out);
    }

    private void loginPage(HttpExchange exchange, Map<String, String> fields, String message) throws IOException {
        String page = "<html><body><form method=\"post\" action=\"login\">"
                + (message == null ? "" : "<p>" + message + "</p>")
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + Feeds.escape(fields.get("client_id")) + "\"/>"
                + "<input type=\"hidden\" name=\"state\" value=\"" + Feeds.escape(fields.get("state")) + "\"/>"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + Feeds.escape(fields.get("redirect_uri")) + "\"/>"
                + "<input name=\"login\"/><input name=\"password\" type=\"password\"/><button>OK</button>"
                + "</form></body></html>";
        BackendServer.send(exchange, message == null ? 200 : 401, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON login (the app) or the login page's form: 302 to the redirect uri with the tokens. */
    private void login(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        boolean isForm = contentType.startsWith("application/x-www-form-urlencoded");
        Map<String, String> fields;
        if (isForm) {
            fields = BackendServer.form(BackendServer.body(exchange));
        } else {
            fields = new java.util.HashMap<>();
            for (Map.Entry<String, JsonElement> entry : BackendServer.jsonBody(exchange).entrySet()) {
                fields.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            }
        }
        JsonObject account = store.accountByLogin(fields.get("login"));
        boolean valid = store.client(fields.get("client_id")) != null && account != null
                && !(account.has("disabled") && account.get("disabled").getAsBoolean())
                && account.get("password").getAsString().equals(fields.get("password"));
        if (!valid) {
            if (isForm) loginPage(exchange, fields, "Wrong login or password");
            else server.sendJson(exchange, 401, BackendServer.error("invalid_grant", "Wrong login or password"));
            return;
        }
        Store.Token token = store.issue("member", account.get("mid").getAsString());
        // The fragment of this implicit-style redirect also carries no token_type, which OAuth 2.0
        // requires there.
        BackendServer.redirect(exchange, fields.get("redirect_uri") + "#access_token=" + encode(token.accessToken)
                + "&refresh_token=" + encode(token.refreshToken) + "&expires_in=" + store.tokenLifetime()
                + "&state=" + encode(fields.get("state")));
    }

    private Store.Token bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the exact prefix "Bearer " with one space is accepted, so "bearer abc" yields no
        // token here, whereas HTTP treats the authentication scheme name as case-insensitive.
        return header != null && header.startsWith("Bearer ") ? store.access(header.substring(7)) : null;
    }

    private void logoutSso(HttpExchange exchange) throws IOException {
        Store.Token token = bearer(exchange);
        JsonObject body = BackendServer.jsonBody(exchange);
        if (token == null || !token.kind.equals("member")) {
            server.sendJson(exchange, 401, BackendServer.error("invalid_token", "Member token required"));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("url", authBase(exchange) + "oauth2/logout?token=" + encode(token.accessToken)
                + "&redirect_uri=" + encode(BackendServer.string(body, "redirect_uri")));
        server.sendJson(exchange, 200, out);
    }

    private void logout(HttpExchange exchange) throws IOException {
        Store.Token token = bearer(exchange);
        if (token == null) {
            server.sendJson(exchange, 401, BackendServer.error("invalid_token", "Token required"));
            return;
        }
        store.revoke(token.accessToken);
        BackendServer.send(exchange, 204, null, new byte[0]);
    }

    // endregion

    // region api

    void handleApi(HttpExchange exchange, String path) throws IOException {
        Store.Token token = bearer(exchange);
        if (token == null) {
            server.sendJson(exchange, 401, BackendServer.error("invalid_token", "Missing, unknown or expired token"));
            return;
        }
        JsonObject account = token.kind.equals("member") ? store.accountByMid(token.subject) : null;
        String method = exchange.getRequestMethod();
        if (path.startsWith("feeds")) {
            new Feeds(server).handle(exchange, path, account);
        } else if (path.equals("users/me") && method.equals("GET")) {
            if (account == null) {
                server.sendJson(exchange, 403, BackendServer.error("forbidden", "Member token required"));
                return;
            }
            JsonObject out = new JsonObject();
            out.add("id", account.get("mid"));
            out.add("extra", account.get("info"));
            server.sendJson(exchange, 200, out);
        } else if (path.equals("users/me/synchronize") || path.equals("users/me/rights/synchronize")) {
            // The accounts and rights are read from the data folder, so they are always in sync.
            BackendServer.send(exchange, account == null ? 403 : 204, null, new byte[0]);
        } else if (path.equals("users/me/rights") && method.equals("GET")) {
            List<JsonObject> rights = account != null
                    ? store.rightsOf(Collections.singletonList(token.subject), null)
                    : store.rightsOf(Collections.emptyList(), token.subject);
            JsonArray array = new JsonArray();
            for (JsonObject right : rights) array.add(rightV5(right));
            JsonObject out = new JsonObject();
            out.add("rights", array);
            server.sendJson(exchange, 200, out);
        } else {
            server.sendJson(exchange, 404, BackendServer.error("not_found", path));
        }
    }

    private JsonObject rightV5(JsonObject right) {
        JsonObject out = new JsonObject();
        out.add("id", right.get("mid"));
        for (String key : new String[]{"issue_date", "issue_date_end", "issue_date_start"}) {
            String date = BackendServer.string(right, key);
            if (date != null) out.addProperty(key, date.length() == 10 ? date + "T00:00:00Z" : date);
        }
        for (String key : new String[]{"issue_mid", "issue_number", "issue_number_end", "issue_number_start", "version_mid", "title_mid"}) {
            out.add(key, right.get(key));
        }
        out.add("point_of_sale_mid", store.settings.getAsJsonArray("kiosks").get(0).getAsJsonObject().get("point_of_sale"));
        out.add("vendor_mid", store.settings.get("vendor_mid"));
        return out;
    }

    // endregion
}
