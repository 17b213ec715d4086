/*
 * Wraps a single Gson instance, with HTML escaping turned off, that turns JSON text into untyped
 * maps or lists and turns objects back into JSON. The Type constants give Gson the generic target
 * types.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * JSON utilities, with GSON object
 */
public final class KCJSON {

  // ----- Members -----

  public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * The anonymous TypeToken subclass keeps the generic type, which plain class literals would
   * lose.
   */
  public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();
  public static final Type LIST_TYPE = new TypeToken<List<Object>>(){}.getType();

  // ----- JSON extraction -----

  @Nullable
  public static Map<String, Object> fromJSON(@NonNull final String json) throws JsonSyntaxException, MalformedJsonException {
    // Gson returns null for empty input; nested numbers parse as Double, so {"a":1} maps "a" to
    // 1.0.
    return GSON.fromJson(json, KCJSON.MAP_TYPE);
  }

  @Nullable
  public static List<Object> listFromJSON(@NonNull final String json) throws JsonSyntaxException, MalformedJsonException {
    return GSON.fromJson(json, KCJSON.LIST_TYPE);
  }

  @NonNull
  public static String toJSON(@NonNull final Object object) {
    return GSON.toJson(object);
  }
}
