package com.evdarix.mlks.module.offers.model

import androidx.annotation.VisibleForTesting

/**
 * Period split into years, months, weeks and days.
 * @see toLowest
 */
@VisibleForTesting
internal data class OfferPeriod(
    val year: Int? = null,
    val month: Int? = null,
    val week: Int? = null,
    val day: Int? = null,
) {

    /**
     * Converts the current period to a single-unit period string ("P<n>D", "P<n>W", "P<n>M" or "P<n>Y")
     * expressed in the lowest unit available, or null when no unit is set.
     */
    fun toLowest(): String? {
        // When days are present, all units are converted to days using 365, 30 and 7, e.g. year 1,
        // day 2 gives "P367D".
        return when {
            day != null -> "P" + (
                    (if (year == null) 0 else year * 365)
                            + (if (month == null) 0 else month * 30)
                            + (if (week == null) 0 else week * 7)
                            + day
                    ) + "D"

            // Weeks use 52 per year and 4 per month, e.g. month 1, week 2 gives "P6W".
            week != null -> "P" + (
                    (if (year == null) 0 else year * 52)
                            + (if (month == null) 0 else month * 4)
                            + week
                    ) + "W"

            else -> null
        }
            ?: when {
                // Only reached without days or weeks, e.g. year 1, month 6 gives "P18M".
                month != null -> "P" + (
                        (if (year == null) 0 else year * 12)
                                + month
                        ) + "M"

                else -> null
            }
            ?: when {
                year != null -> "P" + year + "Y"
                else -> null
            }
    }

    companion object

}
