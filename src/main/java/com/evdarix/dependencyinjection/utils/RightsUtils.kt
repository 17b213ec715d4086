/*
 * Maps rights responses from the networking layer onto KCRight objects, one at a time or across a
 * list, optionally tagging each with an account id.
 */
package com.evdarix.dependencyinjection.utils

import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.networking.v5.model.dto.rights.RightResponse

object RightsUtils {

    /**
     * The response's id becomes mid, and memberId goes to accountMid, which stays null when it is
     * left at its default.
     */
    fun RightResponse.toDao(memberId: String? = null) = KCRight().apply {

        mid = this@toDao.id
        issueMid = this@toDao.issueMid
        titleMid = this@toDao.titleMid
        versionMid =   this@toDao.versionMid
        issueDate =  this@toDao.issueDate
        issueDateEnd =  this@toDao.issueDateEnd
        issueDateStart =  this@toDao.issueDateStart
        // The issue numbers arrive as strings: "12" becomes 12, while a null or non-numeric value
        // such as "12a" becomes null.
        issueNumber =  this@toDao.issueNumber?.toIntOrNull()
        issueNumberEnd =  this@toDao.issueNumberEnd?.toIntOrNull()
        issueNumberStart =  this@toDao.issueNumberStart?.toIntOrNull()
        this.accountMid = memberId
    }

    /**
     * Every item gets the same memberId; an empty list maps to an empty list.
     */
    fun List<RightResponse>.toDaoList(memberId: String? = null) = map { it.toDao(memberId) }
}
