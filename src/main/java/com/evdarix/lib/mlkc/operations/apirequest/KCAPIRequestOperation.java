/*
 * Callers build the call from a service and a method, add params with addParam, then enqueue it;
 * execute runs on the background worker. It merges in the settings' credentials and sends the body
 * over HttpURLConnection. Gson then parses the reply into plain maps, and exactly one trigger call
 * ends the operation. Response keeps the result map, and its toString turns it back into JSON so
 * it can be parsed into typed objects.
 */
package com.evdarix.lib.mlkc.operations.apirequest;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCSettings;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.StreamUtils;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One call of API v4: a JSON-RPC 2.0 request POSTed to {@code <v4 base url>/<service>}, with the
 * point of sale and the kiosk credentials added to the caller's params.
 *
 * Succeeds with the "result" object of the answer; fails with the JSON-RPC error's code and
 * message, or with code -1 when the server cannot be reached or answers something else.
 */
public class KCAPIRequestOperation extends KCBaseOperation<KCAPIRequestOperation, KCAPIRequestOperation.Response> {

    public static final String LOG_TAG = KCAPIRequestOperation.class.getSimpleName();

    /**
     * Used for both the connect timeout and the read timeout, so each phase may wait up to 15 s.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Gson GSON = new Gson();

    private final String service;
    private final String method;
    /**
     * Insertion order is kept in the JSON. A name added twice keeps its last value, and a null
     * value is dropped by Gson's default settings.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public KCAPIRequestOperation(@NonNull KCContext context, @NonNull String service, @NonNull String method) {
        super(context, Worker.BACKGROUND);
        this.service = service;
        this.method = method;
    }

    public void addParam(@NonNull String name, @Nullable Object value) {
        params.put(name, value);
    }

    @NonNull
    public String getService() {
        return service;
    }

    @NonNull
    public String getMethod() {
        return method;
    }

    @Override
    public void execute() {
        final KCSettings settings = mKCCtx.getSettings();
        // The caller's params are copied, so execute leaves them unchanged. point_of_sale and auth
        // are put last, so they override caller params with the same names.
        final Map<String, Object> rpcParams = new LinkedHashMap<>(params);
        rpcParams.put("point_of_sale", settings.getApiV4PointOfSaleMid());
        final Map<String, Object> auth = new HashMap<>();
        auth.put("basic_auth", settings.getApiV4BasicAuth());
        auth.put("business", settings.getApiV4BusinessMid());
        rpcParams.put("auth", auth);

        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("jsonrpc", "2.0");
        payload.put("method", method);
        payload.put("params", rpcParams);
        // Each call gets a fresh random id; the id in the answer is not compared with it.
        payload.put("id", UUID.randomUUID().toString());

        HttpURLConnection connection = null;
        try {
            // appendPath adds the service as one encoded segment, e.g. base ".../api" with "issue"
            // gives ".../api/issue".
            final String url = Uri.parse(settings.getApiV4BaseUrl()).buildUpon().appendPath(service).build().toString();
            Log.d(LOG_TAG, "POST " + url + " " + method);
            final byte[] body = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count, not the string length, because a non-ASCII
            // character takes several bytes.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            final int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // text is then empty.
            final InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            final String text = in != null ? StreamUtils.toString(in) : "";
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                triggerFailure(-1, service + "." + method + ": HTTP " + status + " " + text);
                return;
            }

            // Empty text parses to null and ends as "no result" below; malformed JSON throws and
            // ends in the catch. Numbers come back as Double, hence asInt for the code.
            final Map<?, ?> answer = GSON.fromJson(text, Map.class);
            final Object error = answer != null ? answer.get("error") : null;
            final Object result = answer != null ? answer.get("result") : null;
            // When the answer has both "error" and "result", the error wins.
            if (error instanceof Map) {
                final Map<?, ?> errorMap = (Map<?, ?>) error;
                triggerFailure(KCValidator.asInt(errorMap.get("code")), KCValidator.asString(errorMap.get("message")));
            } else if (result instanceof Map) {
                //noinspection unchecked
                triggerSuccess(new Response((Map<String, Object>) result));
            } else {
                triggerFailure(-1, service + "." + method + ": no result in " + text);
            }
        } catch (Exception e) {
            // Every exception, timeouts and bad JSON included, ends the operation with code -1.
            Log.e(LOG_TAG, service + "." + method + " failed", e);
            triggerFailure(-1, service + "." + method + ": " + e);
        } finally {
            // This runs on every path, including the early return after an HTTP error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * There is nothing to release: execute has already closed the connection.
     */
    @Override
    public void finish() {
    }

    public static class Response {

        /** The "result" object of the answer; callers read its "value". */
        public final Map<String, Object> result;

        public Response(@NonNull Map<String, Object> result) {
            this.result = result;
        }

        /** The result object as JSON, e.g. {"value":[...]}, for parsing into typed objects. */
        @NonNull
        @Override
        public String toString() {
            // Numbers parsed as Double are written back as decimals, e.g. 3 becomes 3.0.
            return GSON.toJson(result);
        }
    }
}
