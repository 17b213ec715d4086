/*
 * Reads typed values back out of a KSEvent's infos map, under the same keys the reader listener
 * writes, such as "release", "article" and "page". Each lookup is a safe cast, so a missing key or
 * a value of another type gives null instead of throwing. The paired variants fetch the release
 * first and return null unless both parts are present.
 */
package com.evdarix.mlks.piano.impl

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.piano.PianoEventDataExtractor

class DefaultPianoEventDataExtractor: PianoEventDataExtractor {
    override fun withRelease(event: KSEvent): KCIssueRelease? {
        return event.infos["release"] as? KCIssueRelease
    }

    override fun withTitle(event: KSEvent): KCTitle? {
        return event.infos["title"] as? KCTitle
    }

    override fun withIssue(event: KSEvent): KCIssue? {
        return event.infos["issue"] as? KCIssue
    }

    override fun withReleaseAndArticle(event: KSEvent): Pair<KCIssueRelease, Map<*, *>>? {
        val release = withRelease(event) ?: return null
        // Only the outer Map type is checked, not its key or value types, so the HashMap<String,
        // Any?> built from an article passes here.
        val article = event.infos["article"] as? Map<*, *> ?: return null
        return Pair(release, article)

    }

    override fun withReleaseAndPage(event: KSEvent): Pair<KCIssueRelease, Int>? {
        val release = withRelease(event) ?: return null
        // A page stored as a Long or a String fails this cast, and the whole pair becomes null.
        val page = event.infos["page"] as? Int ?: return null
        return Pair(release, page)
    }

    override fun withReleaseAndVideo(event: KSEvent): Pair<KCIssueRelease, String>? {
        return withReleaseAndInfo(event, "video")
    }

    override fun withReleaseAndLink(event: KSEvent): Pair<KCIssueRelease, String>? {
        return withReleaseAndInfo(event, "link")
    }

    override fun withReleaseAndSlideshow(event: KSEvent): Pair<KCIssueRelease, String>? {
        return withReleaseAndInfo(event, "slideshow")
    }


    /**
     * Shared by video, link and slideshow lookups, which differ only in the key holding the
     * string.
     */
    private fun withReleaseAndInfo(event: KSEvent, key: String): Pair<KCIssueRelease, String>? {
        val release = withRelease(event) ?: return null
        val info = event.infos[key] as? String ?: return null
        return Pair(release, info)
    }
}
