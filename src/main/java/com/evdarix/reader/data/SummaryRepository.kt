package com.evdarix.reader.data

import com.google.gson.Gson
import com.evdarix.foundation.Product
import com.evdarix.reader.data.model.Summary
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

/**
 * The SummaryRepository is in charge of returning the Summary for a given product.
 *
 * @constructor Constructs the summary repository.
 */
internal class SummaryRepository {

    private val gsonLazy = lazy { Gson() }

    private val gson: Gson
        get() = gsonLazy.value

    /**
     * Retrieves the summary file for the given product.
     *
     * @param product the product for which to retrieve the summary file.
     *
     * @throws IOException if an exception occurs while retrieving the summary file.
     *
     * @return the summary of the product.
     */
    @Throws(IOException::class)
    fun get(product: Product): Summary {
        // The summary is always read from summary/summary.json under the product's local URI path.
        val path = File(product.uri.path, "/summary/summary.json")
        if (!path.exists()) {
            // Thrown before the try so callers still get a FileNotFoundException rather than the
            // wrapped IOException below.
            throw FileNotFoundException("Product's summary does not exist for ${product.title}")
        }
        try {
            val summary = gson.fromJson(InputStreamReader(FileInputStream(path), Charsets.UTF_8).use { it.readText() }, Summary::class.java)
            // Gson can leave fields null and returns null for an empty file; either failure is
            // caught below and rethrown as an IOException.
            checkNotNull(summary.title)
            checkNotNull(summary.date)
            checkNotNull(summary.number)
            checkNotNull(summary.rubrics)
            checkNotNull(summary.articles)
            checkNotNull(summary.pages)
            return summary
        } catch (exception: Exception) {
            throw IOException("Invalid summary.json file for ${product.title}", exception)
        }
    }
}
