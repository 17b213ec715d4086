/*
 * Supplies fixed Piano Analytics settings: collection domain, site number, and exempt mode
 * switched on.
 */
package com.evdarix.app.generated.tracking

import com.evdarix.mlks.config.tracking.IPianoConfiguration

class PianoConfiguration : IPianoConfiguration {

    override fun pianoCollectDomain() = "ptjbmgs.pa-cd.com"

    override fun pianoSite() = 646601

    override fun pianoUseExemptMode() = true

}
