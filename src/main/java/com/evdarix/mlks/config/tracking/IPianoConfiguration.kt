package com.evdarix.mlks.config.tracking

/**
 * The Configuration for piano
 */
interface IPianoConfiguration {
    /**
     * @return the site
     */
    fun pianoSite(): Int

    /**
     * The Url of the collect
     * @return the piano collect url
     */
    fun pianoCollectDomain(): String

    /**
     * Exempt mode
     *
     * @return the piano use exempt mode
     */
    @Deprecated(
        message = "Not used in app",
        replaceWith = ReplaceWith(expression = "")
    )
    /**
     * Defaults to false, so implementers need not override this deprecated setting.
     */
    fun pianoUseExemptMode(): Boolean = false
}
