// Stand-in for the maker's servers: the data behind them (part of the backend stand-in, see
// BackendServer). Reads the data folder once; tokens, download tickets, purchases, push registrations
// and hits live in memory. The issue archive is built once, at start, from data/release.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

final class Store {

    final JsonObject settings;
    final JsonArray accounts;
    final JsonArray titles;
    final JsonArray terms;
    final JsonArray categories;
    final JsonObject feeds;
    private final File coversDir;
    private final List<JsonObject> rights = new CopyOnWriteArrayList<>();
    final Map<String, JsonObject> pushRegistrations = new ConcurrentHashMap<>();
    final List<JsonObject> hits = new CopyOnWriteArrayList<>();
    /** The tar.gz served as download.complete for every issue: the files of data/release. */
    final byte[] archive;

    Store(File dataDir) throws IOException {
        settings = read(dataDir, "settings.json").getAsJsonObject();
        accounts = read(dataDir, "accounts.json").getAsJsonArray();
        titles = read(dataDir, "catalog.json").getAsJsonArray();
        terms = read(dataDir, "terms.json").getAsJsonArray();
        categories = read(dataDir, "categories.json").getAsJsonArray();
        feeds = read(dataDir, "feeds.json").getAsJsonObject();
        read(dataDir, "rights.json").getAsJsonArray().forEach(it -> rights.add(it.getAsJsonObject()));
        coversDir = new File(dataDir, "covers");
        archive = tarGz(new File(dataDir, "release"));
    }

    private static byte[] tarGz(File root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            addTree(tar, root, "");
        }
        return bytes.toByteArray();
    }

    private static void addTree(TarArchiveOutputStream tar, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            tar.putArchiveEntry(new TarArchiveEntry(file, prefix + file.getName() + (file.isDirectory() ? "/" : "")));
            if (file.isFile()) tar.write(Files.readAllBytes(file.toPath()));
            tar.closeArchiveEntry();
            if (file.isDirectory()) addTree(tar, file, prefix + file.getName() + "/");
        }
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dir, name).toPath(), StandardCharsets.UTF_8));
    }

    // region kiosk, clients, accounts

    boolean isKiosk(String pointOfSale, String basicAuth) {
        for (JsonElement kiosk : settings.getAsJsonArray("kiosks")) {
            JsonObject k = kiosk.getAsJsonObject();
            if (k.get("point_of_sale").getAsString().equals(pointOfSale)
                    && k.get("basic_auth").getAsString().equals(basicAuth)) return true;
        }
        return false;
    }

    boolean isMemberDatabase(String mid) {
        return settings.get("member_database").getAsString().equals(mid);
    }

    JsonObject client(String clientId) {
        return find(settings.getAsJsonArray("clients"), "client_id", clientId);
    }

    JsonObject accountByLogin(String login) {
        return login == null ? null : find(accounts, "login", login.trim().toLowerCase());
    }

    JsonObject accountByMid(String mid) {
        return find(accounts, "mid", mid);
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(value)) return object;
        }
        return null;
    }

    // endregion

    // region rights

    /** Rights of these accounts, plus those bought on this device (when deviceId is not null). */
    List<JsonObject> rightsOf(List<String> accountMids, String deviceId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject right : rights) {
            String account = BackendServer.string(right, "account_mid");
            String device = BackendServer.string(right, "device_id");
            if ((account != null && accountMids.contains(account)) || (device != null && device.equals(deviceId))) {
                result.add(right);
            }
        }
        return result;
    }

    void addDeviceRight(String deviceId, JsonObject term) {
        JsonObject right = new JsonObject();
        right.addProperty("mid", "right-" + UUID.randomUUID());
        right.addProperty("device_id", deviceId);
        right.addProperty("title_mid", term.get("title_mid").getAsString());
        right.addProperty("term_mid", term.get("mid").getAsString());
        right.addProperty("issue_date_start", java.time.LocalDate.now().toString());
        right.addProperty("issue_date_end",
                java.time.LocalDate.now().plusMonths(term.get("months").getAsInt()).toString());
        rights.add(right);
    }

    void addDeviceIssueRight(String deviceId, String titleMid, String issueMid) {
        JsonObject right = new JsonObject();
        right.addProperty("mid", "right-" + UUID.randomUUID());
        right.addProperty("device_id", deviceId);
        right.addProperty("title_mid", titleMid);
        right.addProperty("issue_mid", issueMid);
        rights.add(right);
    }

    /** Whether the right covers the issue: each bound the right sets must hold. */
    static boolean covers(JsonObject right, String titleMid, String versionMid, JsonObject issue) {
        String date = day(BackendServer.string(issue, "date"));
        Integer number = number(BackendServer.string(issue, "number"));
        return same(right, "title_mid", titleMid)
                && same(right, "version_mid", versionMid)
                && same(right, "issue_mid", BackendServer.string(issue, "mid"))
                && within(day(BackendServer.string(right, "issue_date_start")), day(BackendServer.string(right, "issue_date_end")), date)
                && within(day(BackendServer.string(right, "issue_date")), day(BackendServer.string(right, "issue_date")), date)
                && within(number(BackendServer.string(right, "issue_number_start")), number(BackendServer.string(right, "issue_number_end")), number)
                && within(number(BackendServer.string(right, "issue_number")), number(BackendServer.string(right, "issue_number")), number);
    }

    static boolean coveredByAny(List<JsonObject> rights, String titleMid, String versionMid, JsonObject issue) {
        // A free issue is covered for everyone.
        if (issue.has("is_free") && issue.get("is_free").getAsBoolean()) return true;
        for (JsonObject right : rights) {
            if (covers(right, titleMid, versionMid, issue)) return true;
        }
        return false;
    }

    private static boolean same(JsonObject right, String key, String value) {
        String bound = BackendServer.string(right, key);
        return bound == null || bound.equals(value);
    }

    private static <T extends Comparable<T>> boolean within(T start, T end, T value) {
        if (start == null && end == null) return true;
        if (value == null) return false;
        return (start == null || start.compareTo(value) <= 0) && (end == null || value.compareTo(end) <= 0);
    }

    private static String day(String date) {
        return date == null || date.length() < 10 ? date : date.substring(0, 10);
    }

    private static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // endregion

    File cover(String mid) {
        File file = new File(coversDir, mid.replaceAll("[^A-Za-z0-9_-]", "") + ".png");
        return file.isFile() ? file : null;
    }

    // region tokens

    static final class Token {
        final String accessToken;
        final String refreshToken;
        final String kind;
        final String subject;
        final long expiresAt;

        Token(String kind, String subject, long lifetimeSeconds) {
            this.accessToken = UUID.randomUUID().toString();
            this.refreshToken = UUID.randomUUID().toString();
            this.kind = kind;
            this.subject = subject;
            this.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000;
        }
    }

    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();

    long tokenLifetime() {
        return settings.get("access_token_lifetime_seconds").getAsLong();
    }

    /** kind is "device" (subject: device id) or "member" (subject: account mid). */
    Token issue(String kind, String subject) {
        Token token = new Token(kind, subject, tokenLifetime());
        accessTokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token);
        return token;
    }

    /** The token of a live access token, or null when unknown, revoked or expired. */
    Token access(String accessToken) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        return token != null && token.expiresAt > System.currentTimeMillis() ? token : null;
    }

    /** A new token pair for the same subject; the old pair stops working. Null when unknown. */
    Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null) return null;
        accessTokens.remove(old.accessToken);
        return issue(old.kind, old.subject);
    }

    void revoke(String accessToken) {
        Token token = accessTokens.remove(accessToken);
        if (token != null) refreshTokens.remove(token.refreshToken);
    }

    // endregion

    // region download tickets

    static final class Ticket {
        final String mid = "tkt-" + UUID.randomUUID();
        final String issueMid;
        final String format;
        volatile long expiresAt;

        Ticket(String issueMid, String format) {
            this.issueMid = issueMid;
            this.format = format;
        }
    }

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    Ticket newTicket(String issueMid, String format, long lifetimeSeconds) {
        Ticket ticket = new Ticket(issueMid, format);
        ticket.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000;
        tickets.put(ticket.mid, ticket);
        return ticket;
    }

    /** The ticket of that mid while it lives, else null. */
    Ticket liveTicket(String mid) {
        Ticket ticket = mid == null ? null : tickets.get(mid);
        return ticket != null && ticket.expiresAt > System.currentTimeMillis() ? ticket : null;
    }

    // endregion
}
