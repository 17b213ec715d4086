package com.evdarix.mlks.utils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * Loads the covers the models name on their fixed static hosts (https://static.<host>/thumbnail/...)
 * from the configured static server: the same path under its base url
 * (IApiConfiguration.getStaticBaseUrl). Without a base url, the urls are loaded as they are.
 */
class StaticHostModelLoader(private val urlLoader: ModelLoader<GlideUrl, InputStream>) : ModelLoader<String, InputStream> {

    override fun handles(model: String) = staticBaseUrl != null && STATIC_URL.matches(model)

    override fun buildLoadData(model: String, width: Int, height: Int, options: Options) =
        urlLoader.buildLoadData(GlideUrl(staticBaseUrl + STATIC_URL.find(model)!!.groupValues[1]), width, height, options)

    class Factory : ModelLoaderFactory<String, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) =
            StaticHostModelLoader(multiFactory.build(GlideUrl::class.java, InputStream::class.java))

        override fun teardown() {}
    }

    companion object {
        private val STATIC_URL = Regex("^https://static\\.[^/]+/(thumbnail/.*)$")

        @Volatile
        private var staticBaseUrl: String? = null

        private var registeredOn = WeakReference<Glide>(null)

        /** Points the covers at this base url (ending with "/"), registering the loader once per Glide. */
        fun install(context: Context, baseUrl: String?) {
            staticBaseUrl = baseUrl
            val glide = Glide.get(context)
            if (baseUrl != null && registeredOn.get() !== glide) {
                glide.registry.prepend(String::class.java, InputStream::class.java, Factory())
                registeredOn = WeakReference(glide)
            }
        }
    }
}
