@file:JvmName("EvdarixSearchProviderKt")

package com.evdarix.reader.search

import com.evdarix.reader.search.model.ApiV4SearchResponseResultValueSuggestion

// Highest score first, then highest frequency.
fun List<ApiV4SearchResponseResultValueSuggestion>.sort(): List<ApiV4SearchResponseResultValueSuggestion> =
    sortedWith(
        compareByDescending<ApiV4SearchResponseResultValueSuggestion> { it.score ?: -1f }
            .thenByDescending { it.freq }
    )
