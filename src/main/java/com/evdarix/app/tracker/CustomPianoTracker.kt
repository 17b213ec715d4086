/*
 * Turns the app's KSEvent notifications into Piano Analytics events and keeps Piano's current user
 * in step with the signed-in member. init runs the parent setup, resolves the app's display label
 * into applicationName, and then syncs the user. onTrackEvent then refreshes the user on login and
 * logout, builds a page.display or click.action Event for each event kind it maps, and sends it
 * through the shared PianoAnalytics instance. Payloads are read from the event's infos map by
 * fixed keys; a missing required object or title yields no event, while a missing issue date or
 * number only drops that property.
 */
package com.evdarix.app.tracker

import android.app.Application

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.config.tracking.IPianoConfiguration
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.piano.PianoTracker

import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName
import io.piano.android.analytics.model.User

import java.util.Date

class CustomPianoTracker(configuration: IPianoConfiguration?) : PianoTracker(configuration) {

    /**
     * Set only in init and read by the RSS branch, so an RSS event tracked before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var applicationName: String

    override fun init(application: Application) {
        super.init(application)
        // A labelRes of 0 means the manifest label is not a string resource, so the literal
        // nonLocalizedLabel is used instead; otherwise the resource is resolved through getString.
        applicationName = application.applicationInfo.labelRes.takeIf { it != 0 }?.let { application.getString(it) } ?: application.applicationInfo.nonLocalizedLabel.toString()
        // Runs after super.init, so a member already signed in at launch becomes the current user
        // before any event is sent.
        updateCurrentUser()
    }

    // Sets the authenticated member as Piano's current user, or clears it when there is none.
    fun updateCurrentUser() {
        // The user id must be a String stored under "id_partner"; a missing member, missing info
        // or non-String id falls through to the clearing assignment below. The "package" entry is
        // cast with as, so a non-String value there throws instead of being ignored.
        KCMember.getMainAuthenticatedMember()?.let { member ->
            (KCMember.getInfo(member)?.get("id_partner") as? String)?.let { user_id ->
                val user = User(user_id, KCMember.getInfo(member)?.get("package") as String?, true)
                PianoAnalytics.getInstance().userStorage.currentUser = user
                // Returning here skips the null assignment, which is reached only when no user
                // could be built.
                return
            }
        }
        PianoAnalytics.getInstance().userStorage.currentUser = null
    }

    /**
     * Anything that is not a KSEvent is ignored. Each branch yields an Event or null, and only a
     * non-null result is sent.
     */
    override fun onTrackEvent(param: Any) {
        (param as? KSEvent)?.let { event ->
            val analyticsEvent = when (event.event) {
                // Login and logout send nothing; they only re-read the authenticated member so
                // that later events carry the right user.
                KSEvent.Event.CORE_FINISH_LOGIN -> {
                    updateCurrentUser()
                    null
                }
                KSEvent.Event.CORE_FINISH_LOGOUT -> {
                    updateCurrentUser()
                    null
                }
                // Home feed page, tagged with the app label resolved in init.
                KSEvent.Event.RSS -> {
                    Event.Builder(
                            "page.display",
                            mutableSetOf(Property(PropertyName.PAGE, "Accueil"), Property(PropertyName.PAGE_CHAPTER1, applicationName))
                    ).build()
                }

                // The infos values use a nullable hard cast, so a value of another type under
                // "KCFeed" throws ClassCastException, while a missing feed or a null title
                // produces no event.
                KSEvent.Event.RSS_FEED -> {
                    (event.infos["KCFeed"] as KCFeed?)?.let { feed ->
                        feed.title?.let { title ->
                            Event.Builder(
                                    "page.display",
                                    mutableSetOf(Property(PropertyName.PAGE, title), Property(PropertyName.PAGE_CHAPTER1, "Actualités"))
                            ).build()
                        }
                    }
                }

                KSEvent.Event.RSS_FEED_ARTICLE -> {
                    (event.infos["KCFeedArticle"] as KCFeedArticle?)?.let { article ->
                        article.title?.let { title ->
                            Event.Builder(
                                    "page.display",
                                    mutableSetOf(Property(PropertyName.PAGE, title), Property(PropertyName.PAGE_CHAPTER1, "Article"))
                            ).build()
                        }
                    }
                }

                // The share click uses the article title as its second chapter, so an untitled
                // article is not tracked.
                KSEvent.Event.RSS_FEED_ARTICLE_SHARE -> {
                    (event.infos["KCFeedArticle"] as KCFeedArticle?)?.let { article ->
                        article.title?.let { title ->
                            Event.Builder(
                                    "click.action",
                                    mutableSetOf(Property(PropertyName.CLICK, "Partager"), Property(PropertyName.CLICK_CHAPTER1, "Article"), Property(PropertyName.CLICK_CHAPTER2, title))
                            ).build()
                        }
                    }
                }

                // With a dated issue numbered 42, the set is PAGE "Kiosque", PAGE_CHAPTER1 the
                // yyyy-MM-dd date and PAGE_CHAPTER2 42. filterNotNull drops a missing date or
                // number, and toMutableSet restores the set type the builder takes.
                KSEvent.Event.KIOSK_PRESENT_ISSUE -> {
                    (event.infos["issue"] as KCIssue?)?.let { issue ->
                        val date = issue.date?.let { formatIssueDate(it) }
                        Event.Builder(
                                "page.display",
                                mutableSetOf(Property(PropertyName.PAGE, "Kiosque"), date?.let { Property(PropertyName.PAGE_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }).filterNotNull().toMutableSet()
                        ).build()
                    }
                }

                // The subscription click needs the term's name; a term without a name is not
                // tracked.
                KSEvent.Event.CORE_START_PURCHASE_TERM -> {
                    (event.infos["term"] as KCTerm?)?.let { term ->
                        term.name?.let { title ->
                            Event.Builder(
                                    "click.action",
                                    mutableSetOf(Property(PropertyName.CLICK, "S'abonner"), Property(PropertyName.CLICK_CHAPTER1, title))
                            ).build()
                        }
                    }
                }

                KSEvent.Event.LIBRARY_PRESENT_LOCAL -> {
                    Event.Builder(
                            "page.display",
                            mutableSetOf(Property(PropertyName.PAGE, "Editions"), Property(PropertyName.PAGE_CHAPTER1, "Mes éditions"))
                    ).build()
                }

                KSEvent.Event.LIBRARY_PRESENT_REMOTE -> {
                    Event.Builder(
                            "page.display",
                            mutableSetOf(Property(PropertyName.PAGE, "Mes Achats"), Property(PropertyName.PAGE_CHAPTER1, "Mes éditions"))
                    ).build()
                }

                // Sent without reading any infos, so every delete produces the same event.
                KSEvent.Event.LIBRARY_DELETE_ISSUE -> {
                    Event.Builder(
                            "click.action",
                            mutableSetOf(Property(PropertyName.CLICK, "Supprimer"), Property(PropertyName.PAGE_CHAPTER1, "Mes éditions"))
                    ).build()
                }

                // Needs the release, its parent issue and an Int under "page"; if any is missing,
                // nothing is sent. Preview issues report the page as "Extrait" and full issues as
                // "Liseuse", and the page number goes in PAGE_CHAPTER3, so opening page 5 of full
                // issue 42 gives "Liseuse", date, 42, 5.
                KSEvent.Event.READER_MOVE_TO_PAGE -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            (event.infos["page"] as Int?)?.let { page ->
                                Event.Builder(
                                        "page.display",
                                        mutableSetOf(Property(PropertyName.PAGE, if (issue.isPreview) "Extrait" else "Liseuse"), date?.let { Property(PropertyName.PAGE_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }, Property(PropertyName.PAGE_CHAPTER3, page)).filterNotNull().toMutableSet()
                                ).build()
                            }
                        }
                    }
                }

                // Needs only the release and its parent issue; no article data is read, so
                // PAGE_CHAPTER3 is the fixed label.
                KSEvent.Event.READER_OPEN_ARTICLE -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            Event.Builder(
                                    "click.action",
                                    mutableSetOf(Property(PropertyName.CLICK, "Liseuse_Article"), date?.let { Property(PropertyName.CLICK_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }, Property(PropertyName.PAGE_CHAPTER3, "Liseuse_Article")).filterNotNull().toMutableSet()
                            ).build()
                        }
                    }
                }

                // The article arrives as a plain map, and its "title" fills both PAGE and
                // PAGE_CHAPTER3; a missing or null title becomes an empty string rather than
                // suppressing the event.
                KSEvent.Event.READER_SWIPE_ARTICLE -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            (event.infos["article"] as Map<String, Any?>?)?.let { article ->
                                Event.Builder(
                                        "page.display",
                                        mutableSetOf(Property(PropertyName.PAGE, article["title"] as String? ?: ""), date?.let { Property(PropertyName.PAGE_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }, Property(PropertyName.PAGE_CHAPTER3, article["title"] as String? ?: "")).filterNotNull().toMutableSet()
                                ).build()
                            }
                        }
                    }
                }

                // TTS start and stop differ only in the Sound_on / Sound_off click label; both
                // need the release, the parent issue and the article map.
                KSEvent.Event.TTS_STARTED -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            (event.infos["article"] as Map<String, Any?>?)?.let { article ->
                                Event.Builder(
                                        "click.action",
                                        mutableSetOf(Property(PropertyName.CLICK, "Sound_on"), date?.let { Property(PropertyName.CLICK_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }, Property(PropertyName.PAGE_CHAPTER3, article["title"] as String? ?: "")).filterNotNull().toMutableSet()
                                ).build()
                            }
                        }
                    }
                }

                KSEvent.Event.TTS_STOPPED -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            (event.infos["article"] as Map<String, Any?>?)?.let { article ->
                                Event.Builder(
                                        "click.action",
                                        mutableSetOf(Property(PropertyName.CLICK, "Sound_off"), date?.let { Property(PropertyName.CLICK_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }, Property(PropertyName.PAGE_CHAPTER3, article["title"] as String? ?: "")).filterNotNull().toMutableSet()
                                ).build()
                            }
                        }
                    }
                }

                // Any reader setting change is reported with the same font-customisation label;
                // which setting changed is not read from infos.
                KSEvent.Event.ArticleReaderSettingUpdated -> {
                    (event.infos["release"] as KCIssueRelease?)?.let { release ->
                        (release.parentIssue)?.let { issue ->
                            val date = issue.date?.let { formatIssueDate(it) }
                            Event.Builder(
                                    "click.action",
                                    mutableSetOf(Property(PropertyName.CLICK, "Personnaliser_Police"), date?.let { Property(PropertyName.CLICK_CHAPTER1, it) }, issue.number?.let { Property(PropertyName.PAGE_CHAPTER2, it.toInt()) }).filterNotNull().toMutableSet()
                            ).build()
                        }
                    }
                }

                else -> null
            }

            // Null here covers unmapped kinds, login and logout, and branches whose required infos
            // were missing.
            analyticsEvent?.let {
                PianoAnalytics.getInstance().sendEvents(it)
            }
        }
    }

    companion object {

        /**
         * %tF renders the Date as ISO yyyy-MM-dd in the JVM's default time zone, so an issue
         * stored near midnight can show a different day on devices in other zones.
         */
        fun formatIssueDate(issueDate: Date): String {
            return String.format("%tF", issueDate)
        }
    }

}
