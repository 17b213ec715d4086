// Stand-in for the maker's feeds service (FeedsService), part of the backend stand-in: categories
// as JSON, feed pages and single articles as Atom XML from data/feeds.json, and the member's access.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Feeds {

    private final BackendServer server;
    private final Store store;

    Feeds(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** account is null for a device token. */
    void handle(HttpExchange exchange, String path, JsonObject account) throws IOException {
        boolean access = account != null && account.has("feed_access") && account.get("feed_access").getAsBoolean();
        JsonArray categories = store.feeds.getAsJsonArray("categories");
        String[] parts = path.split("/");
        if (parts.length == 1) {
            JsonArray out = new JsonArray();
            for (JsonElement category : categories) {
                JsonObject item = new JsonObject();
                item.add("name", category.getAsJsonObject().get("name"));
                item.add("identifier", category.getAsJsonObject().get("identifier"));
                out.add(item);
            }
            JsonObject body = new JsonObject();
            body.add("categories", out);
            server.sendJson(exchange, 200, body);
        } else if (parts.length == 2 && parts[1].equals("me")) {
            JsonObject body = new JsonObject();
            body.addProperty("access", access);
            server.sendJson(exchange, 200, body);
        } else if (parts.length == 3 && parts[1].equals("articles")) {
            for (JsonElement category : categories) {
                JsonObject article = Store.find(category.getAsJsonObject().getAsJsonArray("articles"), "id", parts[2]);
                if (article != null) {
                    sendAtom(exchange, article.get("title").getAsString(), entry(exchange, article, access));
                    return;
                }
            }
            server.sendJson(exchange, 404, BackendServer.error("not_found", parts[2]));
        } else if (parts.length == 2) {
            JsonObject category = Store.find(categories, "identifier", parts[1]);
            if (category == null) {
                server.sendJson(exchange, 404, BackendServer.error("not_found", parts[1]));
                return;
            }
            Map<String, String> query = BackendServer.form(exchange.getRequestURI().getRawQuery());
            int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
            int size = store.settings.get("feed_page_size").getAsInt();
            JsonArray articles = category.getAsJsonArray("articles");
            StringBuilder entries = new StringBuilder();
            for (int i = (page - 1) * size; i < Math.min(articles.size(), page * size); i++) {
                entries.append(entry(exchange, articles.get(i).getAsJsonObject(), access));
            }
            sendAtom(exchange, category.get("name").getAsString(), entries.toString());
        } else {
            server.sendJson(exchange, 404, BackendServer.error("not_found", path));
        }
    }

    /** A paywalled article carries <rights>; without access only its summary is given as content. */
    private String entry(HttpExchange exchange, JsonObject article, boolean access) {
        boolean paywalled = article.has("paywalled") && article.get("paywalled").getAsBoolean();
        String content = paywalled && !access ? article.get("summary").getAsString() : article.get("content").getAsString();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        StringBuilder xml = new StringBuilder("<entry>")
                .append(element("id", article.get("id").getAsString()))
                .append(element("title", article.get("title").getAsString()))
                .append(element("updated", article.get("updated").getAsString()))
                .append("<author>").append(element("name", article.get("author").getAsString())).append("</author>")
                .append("<link href=\"").append(escape(article.get("link").getAsString())).append("\"/>");
        if (article.has("image")) {
            xml.append("<link rel=\"enclosure\" type=\"image/png\" href=\"")
                    .append(escape(base + "static/thumbnail/article/" + article.get("image").getAsString() + "/front/image.png"))
                    .append("\"/>");
        }
        xml.append(element("summary", article.get("summary").getAsString()))
                .append("<content type=\"html\">").append(escape(content)).append("</content>");
        if (paywalled) xml.append(element("rights", "subscribers"));
        return xml.append("</entry>").toString();
    }

    private void sendAtom(HttpExchange exchange, String title, String entries) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + element("title", title) + entries + "</feed>";
        BackendServer.send(exchange, 200, "application/atom+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
