package com.evdarix.lib.mlkc.dependencies.repository.stats

/**
 * One hit: its time and up to four tags (the stat id, then its parameters).
 */
data class StatsTags<T1, T2, T3, T4>(
    val time: String,
    val tag1: T1?,
    val tag2: T2?,
    val tag3: T3?,
    val tag4: T4?
)
