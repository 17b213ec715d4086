package com.evdarix.lib.mlkc.dependencies.managers.device

import com.evdarix.lib.mlkc.dependencies.managers.IManager
import java.util.Date

/** The clock the stores and repositories read, so that it can be replaced. */
interface IDateManager : IManager {

    fun getCurrentDate(): Date

    fun getDateFromTimestamp(timestamp: Long): Date

    /** The date plus delta milliseconds. */
    fun addDelta(date: Date, delta: Long): Date

    /** Now plus expireIn seconds, as token lifetimes are given. */
    fun addDeltaToCurrentDate(expireIn: Long): Date

    /** True when the date is strictly after now. */
    fun isAfterCurrentDate(date: Date): Boolean
}
