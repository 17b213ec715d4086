package server

import com.google.gson.JsonObject

/** The hits the stand-in recorded from `stats` add_hits calls. */
val BackendServer.hits: List<JsonObject> get() = store.hits
