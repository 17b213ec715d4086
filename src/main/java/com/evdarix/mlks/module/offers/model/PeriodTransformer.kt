/*
 * Parses date-only period strings such as "P1Y2M" into an OfferPeriod and reduces them to one
 * lowest unit through OfferPeriod.toLowest.
 */
package com.evdarix.mlks.module.offers.model

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal class PeriodTransformer {

    companion object {

        @VisibleForTesting
        fun parsePeriod(p: String?): OfferPeriod? {
            return p?.takeIf {
                it.first() == 'P'
            }?.let {
                if (it.contains('T')) TODO("Duration time is not supported")

                // Digits build up in acc until a unit letter stores them in that field and resets
                // acc, so "1Y2M" gives year=1, month=2; trailing digits without a unit are
                // discarded.
                it.substring(1, it.length)
                    .fold(
                        initial = Pair(OfferPeriod(), "")
                    ) { (rslt, acc), char ->
                        when (char) {
                            'Y' -> rslt.copy(year = acc.toInt())
                            'M' -> rslt.copy(month = acc.toInt())
                            'W' -> rslt.copy(week = acc.toInt())
                            'D' -> rslt.copy(day = acc.toInt())
                            else -> return@fold rslt to acc + char
                        } to ""
                    }.first
            }
        }

        /**
         * For example, "P1Y2M" becomes "P14M"; null input gives null.
         */
        fun toLowestUnit(period: String?) = parsePeriod(period)?.toLowest()

    }

}
