// Stand-in for the maker's API v4 (JSON-RPC 2.0), part of the backend stand-in: see BackendServer
// for the services, methods and error codes it answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class ApiV4 {

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** How long a new download ticket lives. */
    static final long TICKET_LIFETIME_SECONDS = 900;

    private final BackendServer server;
    private final Store store;

    ApiV4(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void handle(HttpExchange exchange, String service) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            server.sendJson(exchange, 405, BackendServer.error("method_not_allowed", "POST only"));
            return;
        }
        // Only a single request object is read per POST, so the batch arrays that JSON-RPC 2.0
        // also allows have no path in this stub.
        JsonObject request = BackendServer.jsonBody(exchange);
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        // A request without an id gets a JSON null id here and is still answered below, whereas
        // JSON-RPC 2.0 treats an id-less request as a notification that gets no response.
        response.add("id", request.get("id"));
        // Params given by position as a JSON array, which JSON-RPC 2.0 allows, are replaced by an
        // empty object in this stub, so every method then runs as if no arguments were sent.
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        try {
            checkKiosk(params);
            JsonObject result = new JsonObject();
            result.add("value", call(service + "/" + BackendServer.string(request, "method"), params));
            response.add("result", result);
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            response.add("error", error);
        }
        server.sendJson(exchange, 200, response);
    }

    private JsonElement call(String serviceMethod, JsonObject params) throws RpcError {
        switch (serviceMethod) {
            case "member/authenticate": return authenticate(params);
            case "rights/get_compiled_rights": return compiledRights(params);
            case "rights/get_rights": return rawRights(params);
            case "catalog/get_catalog": return catalog(params);
            case "device/register": return register(params);
            case "stats/add_hits": return addHits(params);
            case "purchase/purchase_with_term": return purchaseWithTerm(params);
            case "purchase/purchase_with_issue": return purchaseWithIssue(params);
            case "catalog/get_issues_for_version": return issuesForVersion(params);
            case "issue/retrieve": return retrieveIssue(params);
            case "term/retrieve": return retrieveTerms();
            case "category/retrieve": return store.categories;
            case "ticket/create": return createTicket(params);
            case "ticket/create_for_preview": return createPreviewTicket(params);
            case "ticket/renew": return renewTicket(params);
            case "search/light_search": return server.search.lightSearch(params);
            case "search/search": return server.search.search(params);
            default: throw new RpcError(-32601, "Method not found: " + serviceMethod);
        }
    }

    private void checkKiosk(JsonObject params) throws RpcError {
        JsonObject auth = params.has("auth") && params.get("auth").isJsonObject() ? params.getAsJsonObject("auth") : null;
        if (!store.isKiosk(BackendServer.string(params, "point_of_sale"), BackendServer.string(auth, "basic_auth"))) {
            throw new RpcError(-42001, "Unknown kiosk");
        }
    }

    /** The account of these credentials, or the error a wrong login gives. */
    private JsonObject member(JsonObject credentials) throws RpcError {
        JsonObject account = store.accountByLogin(BackendServer.string(credentials, "username"));
        if (account == null) throw new RpcError(-42204, "Unknown member");
        if (account.has("disabled") && account.get("disabled").getAsBoolean()) throw new RpcError(-42203, "Member disabled");
        if (!account.get("password").getAsString().equals(BackendServer.string(credentials, "password"))) {
            throw new RpcError(-42211, "Wrong password");
        }
        return account;
    }

    private JsonElement authenticate(JsonObject params) throws RpcError {
        if (!store.isMemberDatabase(BackendServer.string(params, "member_database"))) {
            throw new RpcError(-42002, "Unknown member database");
        }
        JsonObject account = member(params.getAsJsonObject("member").getAsJsonObject("params"));
        JsonObject value = new JsonObject();
        value.add("mid", account.get("mid"));
        value.add("info", account.get("info"));
        return value;
    }

    /** Rights of the members in params (each authenticated again) and of the kiosk's device. */
    private List<JsonObject> rightsOfParams(JsonObject params) throws RpcError {
        List<String> mids = new ArrayList<>();
        if (params.has("members")) {
            for (JsonElement member : params.getAsJsonArray("members")) {
                mids.add(member(member.getAsJsonObject().getAsJsonObject("params").getAsJsonObject("params")).get("mid").getAsString());
            }
        }
        return store.rightsOf(mids, BackendServer.string(params, "kiosk"));
    }

    private JsonElement rawRights(JsonObject params) throws RpcError {
        JsonArray value = new JsonArray();
        for (JsonObject right : rightsOfParams(params)) {
            JsonObject out = new JsonObject();
            for (String key : new String[]{"mid", "title_mid", "version_mid", "issue_mid", "issue_date", "issue_date_start",
                    "issue_date_end", "issue_number", "issue_number_start", "issue_number_end", "term_mid", "account_mid"}) {
                out.add(key, right.get(key));
            }
            value.add(out);
        }
        return value;
    }

    /** The titles, versions and issues the rights cover. */
    private JsonElement compiledRights(JsonObject params) throws RpcError {
        return titles(rightsOfParams(params), true);
    }

    private JsonElement catalog(JsonObject params) throws RpcError {
        return titles(rightsOfParams(params), false);
    }

    private JsonArray titles(List<JsonObject> rights, boolean onlyCovered) {
        JsonArray titles = new JsonArray();
        for (JsonElement t : store.titles) {
            JsonObject title = t.getAsJsonObject();
            String titleMid = title.get("mid").getAsString();
            JsonObject titleOut = header(title, "mid", "title", "periodicity", "description");
            JsonArray versions = new JsonArray();
            for (JsonElement v : title.getAsJsonArray("versions")) {
                JsonObject version = v.getAsJsonObject();
                String versionMid = version.get("mid").getAsString();
                JsonObject versionOut = header(version, "mid", "name", "is_main");
                JsonArray issues = new JsonArray();
                for (JsonElement i : version.getAsJsonArray("issues")) {
                    JsonObject issue = i.getAsJsonObject();
                    boolean hasRight = Store.coveredByAny(rights, titleMid, versionMid, issue);
                    if (onlyCovered && !hasRight) continue;
                    issues.add(issue(issue, hasRight, title, version));
                }
                if (onlyCovered && issues.size() == 0) continue;
                versionOut.add("issues", issues);
                versions.add(versionOut);
            }
            if (onlyCovered && versions.size() == 0) continue;
            titleOut.add("versions", versions);
            titles.add(titleOut);
        }
        return titles;
    }

    /**
     * The issues of one version, newest first: only those dated on or before end_date when given
     * (paging: the app sends the date of the oldest issue it shows), at most limit of them, each telling whether the members' or the kiosk device's rights cover it.
     */
    private JsonElement issuesForVersion(JsonObject params) throws RpcError {
        String versionMid = BackendServer.string(params, "version");
        String end = BackendServer.string(params, "end_date");
        int limit = params.has("limit") ? params.get("limit").getAsInt() : Integer.MAX_VALUE;
        List<JsonObject> rights = rightsOfParams(params);
        for (JsonElement t : store.titles) {
            JsonObject title = t.getAsJsonObject();
            JsonObject version = Store.find(title.getAsJsonArray("versions"), "mid", String.valueOf(versionMid));
            if (version == null) continue;
            List<JsonObject> issues = new ArrayList<>();
            for (JsonElement i : version.getAsJsonArray("issues")) {
                String date = BackendServer.string(i.getAsJsonObject(), "date");
                if (end == null || (date != null && date.substring(0, 10).compareTo(end.substring(0, 10)) <= 0)) {
                    issues.add(i.getAsJsonObject());
                }
            }
            issues.sort((a, b) -> String.valueOf(BackendServer.string(b, "date")).compareTo(String.valueOf(BackendServer.string(a, "date"))));
            JsonArray value = new JsonArray();
            for (JsonObject issue : issues.subList(0, Math.min(limit, issues.size()))) {
                value.add(issue(issue, Store.coveredByAny(rights, title.get("mid").getAsString(), versionMid, issue), title, version));
            }
            return value;
        }
        throw new RpcError(-42102, "Unknown version");
    }

    /** The issue (or add-in) of that mid with its version, keeping the releases of accept_formats. */
    private JsonElement retrieveIssue(JsonObject params) {
        String mid = String.valueOf(BackendServer.string(params, "issue"));
        JsonArray value = new JsonArray();
        for (JsonElement t : store.titles) {
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                for (JsonElement i : v.getAsJsonObject().getAsJsonArray("issues")) {
                    JsonObject issue = i.getAsJsonObject();
                    JsonObject found = mid.equals(BackendServer.string(issue, "mid")) ? issue
                            : issue.has("add_ins") ? Store.find(issue.getAsJsonArray("add_ins"), "mid", mid) : null;
                    if (found == null) continue;
                    JsonObject out = issue(found, false, t.getAsJsonObject(), v.getAsJsonObject());
                    if (params.has("accept_formats")) {
                        JsonArray releases = new JsonArray();
                        for (JsonElement release : found.getAsJsonArray("releases")) {
                            if (params.getAsJsonArray("accept_formats").contains(release.getAsJsonObject().get("format"))) releases.add(release);
                        }
                        out.add("releases", releases);
                    }
                    value.add(out);
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * A download ticket for the issue (or add-in, through its issue) in that format, when the issue
     * is free or the rights of the device (device_id) or of the members (their mids) cover it.
     */
    private JsonElement createTicket(JsonObject params) throws RpcError {
        String mid = String.valueOf(BackendServer.string(params, "issue"));
        String format = BackendServer.string(params, "format");
        List<String> members = new ArrayList<>();
        if (params.has("members")) params.getAsJsonArray("members").forEach(member -> members.add(member.getAsString()));
        List<JsonObject> rights = store.rightsOf(members, BackendServer.string(params, "device_id"));
        for (JsonElement t : store.titles) {
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                for (JsonElement i : v.getAsJsonObject().getAsJsonArray("issues")) {
                    JsonObject issue = i.getAsJsonObject();
                    JsonObject found = mid.equals(BackendServer.string(issue, "mid")) ? issue
                            : issue.has("add_ins") ? Store.find(issue.getAsJsonArray("add_ins"), "mid", mid) : null;
                    if (found == null || Store.find(found.getAsJsonArray("releases"), "format", String.valueOf(format)) == null) continue;
                    boolean owned = found.get("is_free").getAsBoolean() || issue.get("is_free").getAsBoolean()
                            || Store.coveredByAny(rights, BackendServer.string(t.getAsJsonObject(), "mid"), BackendServer.string(v.getAsJsonObject(), "mid"), issue);
                    if (!owned) throw new RpcError(-42302, "No right on this issue");
                    return ticket(store.newTicket(mid, format, TICKET_LIFETIME_SECONDS), TICKET_LIFETIME_SECONDS);
                }
            }
        }
        throw new RpcError(-42101, "Unknown issue or format");
    }

    /** A download ticket for a published preview, in a format of its issue: free for everyone. */
    private JsonElement createPreviewTicket(JsonObject params) throws RpcError {
        String mid = String.valueOf(BackendServer.string(params, "preview"));
        String format = String.valueOf(BackendServer.string(params, "format"));
        for (JsonElement t : store.titles) {
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                for (JsonElement i : v.getAsJsonObject().getAsJsonArray("issues")) {
                    JsonObject issue = i.getAsJsonObject();
                    if (issue.has("preview") && mid.equals(BackendServer.string(issue.getAsJsonObject("preview"), "mid"))
                            && Store.find(issue.getAsJsonArray("releases"), "format", format) != null) {
                        return ticket(store.newTicket(mid, format, TICKET_LIFETIME_SECONDS), TICKET_LIFETIME_SECONDS);
                    }
                }
            }
        }
        throw new RpcError(-42101, "Unknown issue or format");
    }

    /** Extends a live ticket by lifetime seconds (or the default); an expired or unknown one is burnt. */
    private JsonElement renewTicket(JsonObject params) throws RpcError {
        Store.Ticket ticket = store.liveTicket(BackendServer.string(params, "ticket"));
        if (ticket == null) throw new RpcError(-42301, "Ticket expired or unknown");
        long lifetime = params.has("lifetime") ? params.get("lifetime").getAsLong() : TICKET_LIFETIME_SECONDS;
        ticket.expiresAt = System.currentTimeMillis() + lifetime * 1000;
        return ticket(ticket, lifetime);
    }

    private static JsonObject ticket(Store.Ticket ticket, long lifetime) {
        JsonObject value = new JsonObject();
        value.addProperty("mid", ticket.mid);
        value.addProperty("lifetime", lifetime);
        return value;
    }

    /** The subscription terms sold in the store: each with the title it covers and its product id. */
    private JsonElement retrieveTerms() {
        JsonArray value = new JsonArray();
        for (JsonElement t : store.terms) {
            JsonObject term = t.getAsJsonObject();
            JsonObject out = header(term, "mid", "name", "description", "kind");
            JsonObject scope = new JsonObject();
            JsonArray titles = new JsonArray();
            titles.add(term.get("title_mid"));
            scope.add("title", titles);
            out.add("scope", scope);
            JsonArray productIds = new JsonArray();
            productIds.add(term.get("product_id"));
            out.add("product_ids", productIds);
            value.add(out);
        }
        return value;
    }

    private static JsonObject issue(JsonObject issue, boolean hasRight, JsonObject title, JsonObject version) {
        JsonObject out = issue.deepCopy();
        String date = BackendServer.string(issue, "date");
        if (date != null) {
            LocalDate day = LocalDate.parse(date.substring(0, 10));
            out.addProperty("year", day.getYear());
            out.addProperty("month", day.getMonthValue());
            out.addProperty("day", day.getDayOfMonth());
        }
        out.addProperty("has_right", hasRight);
        JsonObject versionOut = header(version, "mid", "name", "is_main");
        versionOut.add("title", header(title, "mid", "title", "periodicity"));
        out.add("version", versionOut);
        if (issue.has("add_ins")) {
            JsonArray addIns = new JsonArray();
            for (JsonElement addIn : issue.getAsJsonArray("add_ins")) {
                addIns.add(issue(addIn.getAsJsonObject(), hasRight, title, version));
            }
            out.add("add_ins", addIns);
        }
        return out;
    }

    private static JsonObject header(JsonObject source, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (source.has(key)) out.add(key, source.get(key));
        }
        return out;
    }

    private JsonElement register(JsonObject params) throws RpcError {
        String deviceId = BackendServer.string(params, "device_id");
        JsonObject push = params.has("params") ? params.getAsJsonObject("params") : null;
        if (deviceId == null || deviceId.isEmpty() || BackendServer.string(push, "token") == null) {
            throw new RpcError(-32602, "device_id and params.token are required");
        }
        store.pushRegistrations.put(deviceId, push);
        return JsonParser.parseString("\"" + deviceId + "\"");
    }

    /** One boolean per hit: recorded when it has a time and a first tag. */
    private JsonElement addHits(JsonObject params) {
        JsonArray value = new JsonArray();
        if (params.has("tags")) {
            for (JsonElement tag : params.getAsJsonArray("tags")) {
                JsonObject hit = tag.getAsJsonObject();
                boolean valid = hit.has("time") && hit.has("tag1");
                if (valid) {
                    JsonObject recorded = hit.deepCopy();
                    recorded.add("device_id", params.get("device_id"));
                    recorded.add("member", params.get("member"));
                    store.hits.add(recorded);
                }
                value.add(valid);
            }
        }
        return value;
    }

    /** A store purchase of a term: the device gets a right on the term's title for its months. */
    private JsonElement purchaseWithTerm(JsonObject params) throws RpcError {
        JsonObject term = Store.find(store.terms, "mid", String.valueOf(BackendServer.string(params, "term")));
        String receipt = BackendServer.string(params, "receipt");
        String deviceId = BackendServer.string(params, "device_id");
        if (term == null || !term.get("product_id").getAsString().equals(BackendServer.string(params, "product_id"))) {
            throw new RpcError(-42401, "Unknown term");
        }
        if (receipt == null || receipt.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            throw new RpcError(-32602, "receipt and device_id are required");
        }
        store.addDeviceRight(deviceId, term);
        return JsonParser.parseString("true");
    }

    /** A store purchase of one issue: the device gets a right on that issue of its title. */
    private JsonElement purchaseWithIssue(JsonObject params) throws RpcError {
        String mid = String.valueOf(BackendServer.string(params, "issue"));
        String receipt = BackendServer.string(params, "receipt");
        String deviceId = BackendServer.string(params, "device_id");
        if (receipt == null || receipt.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            throw new RpcError(-32602, "receipt and device_id are required");
        }
        for (JsonElement t : store.titles) {
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                for (JsonElement i : v.getAsJsonObject().getAsJsonArray("issues")) {
                    JsonObject issue = i.getAsJsonObject();
                    if (mid.equals(BackendServer.string(issue, "mid"))
                            && issue.getAsJsonArray("product_ids").contains(params.get("product_id"))) {
                        store.addDeviceIssueRight(deviceId, BackendServer.string(t.getAsJsonObject(), "mid"), mid);
                        return JsonParser.parseString("true");
                    }
                }
            }
        }
        throw new RpcError(-42101, "Unknown issue or product");
    }
}
