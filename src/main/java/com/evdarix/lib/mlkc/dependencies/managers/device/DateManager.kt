/*
 * Reads the device clock and does date arithmetic in milliseconds.
 */
package com.evdarix.lib.mlkc.dependencies.managers.device

import java.util.Date
import java.util.concurrent.TimeUnit

/** The device clock. */
class DateManager : IDateManager {

    override fun getCurrentDate(): Date = Date()

    override fun getDateFromTimestamp(timestamp: Long): Date = Date(timestamp)

    override fun addDelta(date: Date, delta: Long): Date = Date(date.time + delta)

    /**
     * expireIn is in seconds, so 3600 adds 3,600,000 ms, one hour from now.
     */
    override fun addDeltaToCurrentDate(expireIn: Long): Date =
        addDelta(getCurrentDate(), TimeUnit.SECONDS.toMillis(expireIn))

    /**
     * Strictly after: a date equal to now gives false.
     */
    override fun isAfterCurrentDate(date: Date): Boolean = date.after(getCurrentDate())
}
