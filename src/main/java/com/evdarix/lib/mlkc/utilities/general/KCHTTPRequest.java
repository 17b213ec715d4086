/*
 * Wraps a Volley StringRequest so that a caller can build a GET or POST request, add headers, form
 * params or a raw body, and get one callback through Listener. The fields must be set before
 * start(), which builds the request and adds it to a single static queue. The statusCode field
 * links Volley's callbacks: parseNetworkResponse stores the code before the success listener reads
 * it, and the error path copies it from the network response when there is one.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP request execution class.
 */
public final class KCHTTPRequest {

  public static class Response {

    public final int code;

    public final String text;

    public Response(final int code, final String text) {
      this.code = code;
      this.text = text;
    }

    @Override
    @NonNull
    public String toString() {
      return code + " / " + text;
    }
  }

  public static class Error {

    public final int code;

    @NonNull
    public final String message;

    @Nullable
    public final Response response;

    public Error(final int code, @NonNull final String message, @Nullable final Response response) {
      this.code = code;
      this.message = message;
      this.response = response;
    }

    @Override
    @NonNull
    public String toString() {
      // The response text is added only when a response with text exists.
      return (this.response == null || this.response.text == null) ?
          this.code + " / " + this.message :
          this.code + " / " + this.message + " / " + this.response.text;
    }
  }

  public interface Listener {

    void onSuccess(Response response);

    void onFailure(Error error);
  }

  public enum Method {
    GET,
    POST;

    public static Method[] all() {
      // Each call returns a new array holding both constants.
      return new Method[] { GET, POST };
    }
  }

  public final Context context;

  public final Method method;
  public final String url;

  /**
   * Headers are sent as given; a "Content-Type" entry also sets the body content type in
   * getBodyContentType.
   */
  public final Map headers = new HashMap();
  public final Map params = new HashMap();
  public String body;

  public Listener listener;

  /**
   * Starts at 0. After a failure with no network response, such as a timeout, the Error and its
   * Response carry the last stored code, which is 0 if none was set.
   */
  public int statusCode;

  public static RequestQueue requestQueue;

  /**
   * Basic constructor.
   * @param context - Android context for request queue.
   * @param method - GET or POST.
   * @param url - request url.
   */
  public KCHTTPRequest(@NonNull final Context context, @NonNull final Method method, @NonNull final String url) {
    this.context = context;
    this.method = method;
    this.url = url;
  }

  public void addHeader(final String name, final String value) {
    headers.put(name, value);
  }

  public void addParam(final String name, final String value) {
    this.params.put(name, value);
  }

  public void setBody(final String body) {
    this.body = body;
  }

  public void setListener(final Listener listener) {
    this.listener = listener;
  }

  public void start() {
    // VOLLEY / QUEUE local
    final StringRequest request = new StringRequest(
        this.method == Method.POST ? Request.Method.POST : Request.Method.GET,
        this.url,

        // RESPONSE SUCCEED
        new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(final String responseString) {
          // The listener is read when the callback runs; if it is null, the result is dropped.
          if (KCHTTPRequest.this.listener != null) {
            KCHTTPRequest.this.listener.onSuccess(new Response(KCHTTPRequest.this.statusCode, responseString));
          }
        }
      },

      // RESPONSE FAILED
      new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          if (KCHTTPRequest.this.listener != null) {
            if (error.networkResponse != null) {
              KCHTTPRequest.this.statusCode = error.networkResponse.statusCode;
            }
            // Error.message is declared @NonNull, but the value passed here is whatever
            // VolleyError.getMessage() returns.
            KCHTTPRequest.this.listener.onFailure(new Error(
                    KCHTTPRequest.this.statusCode,
                    error.getMessage(),
                    new Response(
                            KCHTTPRequest.this.statusCode,
                            error.networkResponse != null ? new String(error.networkResponse.data) : null)
            ));
          }
        }
      }
    ) {

      // REQUEST PARAMS
      @Override
      public Map getParams() {
        // Volley's default getBody() form-encodes these params, so they are sent only when no
        // explicit body is set.
        return KCHTTPRequest.this.params;
      }

      // REQUEST BODY
      @Override
      public byte[] getBody() throws AuthFailureError {
        // An explicit body replaces the params and is encoded with the platform default charset.
        return KCHTTPRequest.this.body != null ? KCHTTPRequest.this.body.getBytes() : super.getBody();
      }

      // REQUEST BODY CONTENT TYPE
      @Override
      public String getBodyContentType() {
        // Without a "Content-Type" header, Volley's default form content type is used.
        return KCHTTPRequest.this.headers.containsKey("Content-Type") ?
            (String)KCHTTPRequest.this.headers.get("Content-Type") :
            super.getBodyContentType();
      }

      // REQUEST HEADERS
      @Override
      public Map getHeaders() {
        return KCHTTPRequest.this.headers;
      }

      // RESPONSE
      @Override
      public com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
        // Volley calls this before delivering onResponse, so the success listener sees this code.
        KCHTTPRequest.this.statusCode = response.statusCode;
        return super.parseNetworkResponse(response);
      }
    };

    // RETRY
    request.setRetryPolicy(new DefaultRetryPolicy(
        30000 /* TIMEOUT */,
        1 /* MAX RETRIES */,
        1.0f /* RETRY BACKOFF */
    ));

    // QUEUE ADD
    getRequestQueue(context).add(request);
  }

  // ----- Helpers -----

  public static RequestQueue getRequestQueue(final Context context) {
    // The queue is built from the first caller's context, and every later request reuses it.
    if (KCHTTPRequest.requestQueue == null) {
      KCHTTPRequest.requestQueue = Volley.newRequestQueue(context);
    }

    return KCHTTPRequest.requestQueue;
  }
}
