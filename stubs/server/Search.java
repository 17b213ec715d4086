// Stand-in for the maker's API v4 service "search", part of the backend stand-in (see BackendServer):
// it searches the articles of the sample release (data/release: the product of manifest.xml, its
// summary/summary.json), which every issue of the catalogue serves, in their title and abstract.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class Search {

    /** Results per page of search.search. */
    static final int PAGE_SIZE = 10;
    /** At most this many suggestions. */
    static final int SUGGESTIONS = 5;
    /** Characters of a field kept on each side of a match in a highlight of a long field. */
    static final int HIGHLIGHT_MARGIN = 60;

    /** An article of the release (advertisements are not searched). */
    private static final class Article {
        String mid;
        String title;
        String abstractText;
        int page;
    }

    private final Store store;
    private final List<Article> articles = new ArrayList<>();
    /** The words of the articles' titles and abstracts, folded -> {as written, count}. */
    private final Map<String, Object[]> words = new LinkedHashMap<>();

    Search(Store store, File releaseDir) throws IOException {
        this.store = store;
        File summary = new File(new File(releaseDir, productHref(new File(releaseDir, "manifest.xml"))), "summary/summary.json");
        if (!summary.isFile()) return;
        JsonObject json = JsonParser.parseString(Files.readString(summary.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject byMid = json.getAsJsonObject("articles");
        List<JsonObject> pages = new ArrayList<>();
        json.getAsJsonArray("pages").forEach(page -> pages.add(page.getAsJsonObject()));
        pages.sort(Comparator.comparingInt(page -> page.get("page").getAsInt()));
        for (JsonObject page : pages) {
            for (JsonElement mid : page.getAsJsonArray("articles")) {
                JsonObject source = byMid.getAsJsonObject(mid.getAsString());
                if (source == null || (source.has("isAdvertisement") && source.get("isAdvertisement").getAsBoolean())) continue;
                Article article = new Article();
                article.mid = mid.getAsString();
                article.title = BackendServer.string(source, "title");
                article.abstractText = BackendServer.string(source, "abbrev") != null
                        ? BackendServer.string(source, "abbrev") : BackendServer.string(source, "subtitle");
                article.page = source.has("page") && !source.get("page").isJsonNull() ? source.get("page").getAsInt() : page.get("page").getAsInt();
                articles.add(article);
                countWords(article.title);
                countWords(article.abstractText);
            }
        }
    }

    private static String productHref(File manifest) throws IOException {
        try {
            Element product = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
                    .getElementsByTagName("product").item(0);
            return product.getAttribute("href");
        } catch (Exception e) {
            throw new IOException("Unreadable " + manifest, e);
        }
    }

    /**
     * light_search: the articles of one issue (issue_mid, dated on or after date) whose fields
     * ("title", "abstract"; both by default) hold the search_text, as a phrase when phrase is true,
     * else each of its words: {"results": [{"mid", "title", "highlights"}], "suggestion": [...]}.
     */
    JsonObject lightSearch(JsonObject params) {
        List<JsonObject> hits = new ArrayList<>();
        JsonObject issue = issue(BackendServer.string(params, "issue_mid"));
        String text = BackendServer.string(params, "search_text");
        if (issue != null && onOrAfter(issue, BackendServer.string(params, "date"))) {
            hits = hits(text, params.has("phrase") && params.get("phrase").getAsBoolean(), fields(params), issue);
        }
        JsonArray results = new JsonArray();
        for (JsonObject hit : hits) {
            JsonObject result = new JsonObject();
            result.add("mid", hit.get("mid"));
            result.add("title", hit.get("title"));
            result.add("highlights", hit.get("highlights"));
            results.add(result);
        }
        JsonObject value = new JsonObject();
        value.add("results", results);
        value.add("suggestion", hits.isEmpty() ? suggestions(text) : new JsonArray());
        return value;
    }

    /**
     * search: the articles of every issue of the catalogue (newest issue first; only the titles of
     * "titles" when it is not empty, only issues dated on or after "date") whose title or abstract
     * hold each word of search_text, PAGE_SIZE a page: {"page", "nb_pages", "nb_results", "results":
     * [{"mid", "title", "abstract", "highlights", "page", "issue_mid", "issue_name"}], "suggestion": [...]}.
     */
    JsonObject search(JsonObject params) {
        String text = BackendServer.string(params, "search_text");
        List<String> titleMids = new ArrayList<>();
        if (params.has("titles") && params.get("titles").isJsonArray()) {
            params.getAsJsonArray("titles").forEach(mid -> titleMids.add(mid.getAsString()));
        }
        List<JsonObject> issues = new ArrayList<>();
        for (JsonElement t : store.titles) {
            if (!titleMids.isEmpty() && !titleMids.contains(t.getAsJsonObject().get("mid").getAsString())) continue;
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                for (JsonElement i : v.getAsJsonObject().getAsJsonArray("issues")) {
                    if (onOrAfter(i.getAsJsonObject(), BackendServer.string(params, "date"))) issues.add(i.getAsJsonObject());
                }
            }
        }
        issues.sort((a, b) -> String.valueOf(BackendServer.string(b, "date")).compareTo(String.valueOf(BackendServer.string(a, "date"))));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject issue : issues) {
            hits.addAll(hits(text, false, List.of("title", "abstract"), issue));
        }
        int page = params.has("page") ? Math.max(1, params.get("page").getAsInt()) : 1;
        JsonArray results = new JsonArray();
        for (JsonObject hit : hits.subList(Math.min(hits.size(), (page - 1) * PAGE_SIZE), Math.min(hits.size(), page * PAGE_SIZE))) {
            results.add(hit);
        }
        JsonObject value = new JsonObject();
        value.addProperty("page", page);
        value.addProperty("nb_pages", (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        value.addProperty("nb_results", hits.size());
        value.add("results", results);
        value.add("suggestion", hits.isEmpty() ? suggestions(text) : new JsonArray());
        return value;
    }

    private static List<String> fields(JsonObject params) {
        List<String> fields = new ArrayList<>();
        if (params.has("fields") && params.get("fields").isJsonArray()) {
            params.getAsJsonArray("fields").forEach(field -> fields.add(field.getAsString()));
        }
        return fields.isEmpty() ? List.of("title", "abstract") : fields;
    }

    private JsonObject issue(String mid) {
        for (JsonElement t : store.titles) {
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("versions")) {
                JsonObject issue = Store.find(v.getAsJsonObject().getAsJsonArray("issues"), "mid", String.valueOf(mid));
                if (issue != null) return issue;
            }
        }
        return null;
    }

    private static boolean onOrAfter(JsonObject issue, String date) {
        String issueDate = BackendServer.string(issue, "date");
        return date == null || date.isEmpty() || (issueDate != null && issueDate.substring(0, 10).compareTo(date.substring(0, 10)) >= 0);
    }

    /** The articles of this issue matching the text, each with the extracts of its matching fields. */
    private List<JsonObject> hits(String text, boolean phrase, List<String> fields, JsonObject issue) {
        List<String> terms = new ArrayList<>();
        if (text != null && !fold(text).isBlank()) {
            if (phrase) terms.add(fold(text).trim().replaceAll("\\s+", " "));
            else terms.addAll(List.of(fold(text).trim().split("\\s+")));
        }
        List<JsonObject> hits = new ArrayList<>();
        if (terms.isEmpty()) return hits;
        for (Article article : articles) {
            List<String> texts = new ArrayList<>();
            if (fields.contains("title") && article.title != null) texts.add(article.title);
            if (fields.contains("abstract") && article.abstractText != null) texts.add(article.abstractText);
            String all = fold(String.join(" ", texts));
            if (!terms.stream().allMatch(all::contains)) continue;
            JsonArray highlights = new JsonArray();
            for (String field : texts) {
                String folded = fold(field);
                int at = terms.stream().mapToInt(folded::indexOf).filter(index -> index >= 0).min().orElse(-1);
                if (at >= 0) highlights.add(extract(field, at));
            }
            JsonObject hit = new JsonObject();
            hit.addProperty("mid", article.mid);
            hit.addProperty("title", article.title);
            hit.addProperty("abstract", article.abstractText);
            hit.add("highlights", highlights);
            hit.addProperty("page", article.page);
            hit.add("issue_mid", issue.get("mid"));
            hit.add("issue_name", issue.get("name"));
            hits.add(hit);
        }
        return hits;
    }

    /** The field, or when longer than twice HIGHLIGHT_MARGIN, its part around index, cut at word boundaries with an ellipsis. */
    private static String extract(String field, int index) {
        int start = Math.max(0, Math.min(index - HIGHLIGHT_MARGIN, field.length() - 2 * HIGHLIGHT_MARGIN));
        int end = Math.min(field.length(), start + 2 * HIGHLIGHT_MARGIN);
        if (start > 0) start = field.indexOf(' ', start) + 1;
        if (end < field.length() && field.lastIndexOf(' ', end) > index) end = field.lastIndexOf(' ', end);
        return (start > 0 ? "…" : "") + field.substring(start, end) + (end < field.length() ? "…" : "");
    }

    /**
     * For a text with no hit: the text with one of its words replaced by a word of the articles
     * that is close to it (edit distance 1, or 2 for words of 6 letters or more), best score
     * (1 - distance / length) then most frequent first: [{"text", "score", "freq"}].
     */
    private JsonArray suggestions(String text) {
        List<JsonObject> found = new ArrayList<>();
        String[] typed = text == null ? new String[0] : text.trim().split("\\s+");
        for (int i = 0; i < typed.length; i++) {
            String word = fold(typed[i]);
            if (word.length() < 3 || words.containsKey(word)) continue;
            for (Map.Entry<String, Object[]> known : words.entrySet()) {
                int distance = distance(word, known.getKey());
                if (distance == 0 || distance > (word.length() >= 6 ? 2 : 1)) continue;
                String[] suggested = typed.clone();
                suggested[i] = (String) known.getValue()[0];
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("text", String.join(" ", suggested));
                suggestion.addProperty("score", 1f - (float) distance / Math.max(word.length(), known.getKey().length()));
                suggestion.addProperty("freq", (Integer) known.getValue()[1]);
                found.add(suggestion);
            }
        }
        found.sort(Comparator.comparing((JsonObject s) -> -s.get("score").getAsFloat()).thenComparing(s -> -s.get("freq").getAsInt()));
        JsonArray value = new JsonArray();
        found.stream().limit(SUGGESTIONS).forEach(value::add);
        return value;
    }

    private void countWords(String text) {
        if (text == null) return;
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() < 3) continue;
            Object[] entry = words.computeIfAbsent(fold(word), key -> new Object[]{word, 0});
            entry[1] = (Integer) entry[1] + 1;
        }
    }

    /** Lower case without accents, so "Impôts" matches "impots". */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
