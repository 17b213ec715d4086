package com.evdarix.mlks.config.tracking

/**
 * The Configuration for comscore
 */
interface IComscoreConfiguration {
    /**
     * The ComScore Publisher Id
     */
    fun comscorePublisherId(): String

    /**
     * Persistent labels Callback.
     */
    @Deprecated(
        message = "Not used in app",
        replaceWith = ReplaceWith(expression = "")
    )
    /**
     * Defaults to an empty map, so implementers need not override it.
     */
    fun comscorePersistentLabels(): Map<String, String> = emptyMap()
}
