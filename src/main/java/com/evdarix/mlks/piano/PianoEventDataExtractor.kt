/*
 * Declares lookups that pull catalogue data such as a title, issue or release out of a KSEvent,
 * some paired with a page number, article map or optional identifier string. Nullable results let
 * an implementation report that the event carries no such data.
 */
package com.evdarix.mlks.piano

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.core.events.KSEvent

interface PianoEventDataExtractor {

    fun withTitle(event: KSEvent): KCTitle?

    fun withIssue(event: KSEvent): KCIssue?

    fun withRelease(event: KSEvent): KCIssueRelease?

    fun withReleaseAndPage(event: KSEvent): Pair<KCIssueRelease, Int>?

    fun withReleaseAndArticle(event: KSEvent): Pair<KCIssueRelease, Map<*, *>>?

    fun withReleaseAndSlideshow(event: KSEvent): Pair<KCIssueRelease, String?>?

    fun withReleaseAndVideo(event: KSEvent): Pair<KCIssueRelease, String?>?

    fun withReleaseAndLink(event: KSEvent): Pair<KCIssueRelease, String?>?
}
