/*
 * Models the analytics events sent to Piano as value objects and converts each into a Piano SDK
 * event. Four sealed families fix the event type, and each concrete event fixes its label and
 * chapters. Page numbers or names are built into the label where they are given. toPianoEvent maps
 * the label and the non-null chapters to properties by position.
 */
package com.evdarix.mlks.piano

import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName

/**
 * The events PianoTracker sends: a Piano event type ("page.display", "click.action"...), a label
 * and up to three chapters. Page events put them in page/page_chapter1..3, click events in
 * click/click_chapter1..3. Events compare by value, so PianoTracker can drop repeats.
 */
sealed class Event(private val type: String, private val label: String, private vararg val chapters: String?) {

    /**
     * Only page.display counts as a page: click.action, click.download and click.exit all use the
     * click properties.
     */
    private val isPage get() = type == "page.display"

    fun toPianoEvent(): io.piano.android.analytics.model.Event {
        val names = if (isPage) {
            listOf(PropertyName.PAGE, PropertyName.PAGE_CHAPTER1, PropertyName.PAGE_CHAPTER2, PropertyName.PAGE_CHAPTER3)
        } else {
            listOf(PropertyName.CLICK, PropertyName.CLICK_CHAPTER1, PropertyName.CLICK_CHAPTER2, PropertyName.CLICK_CHAPTER3)
        }
        val properties = mutableSetOf(Property(names[0], label))
        // Chapter i goes to names[i + 1]. A null chapter is skipped but keeps its slot, so a
        // ReaderEnrichment with a null name still sends its category as chapter 2. Only three
        // chapters fit, and a fourth would throw IndexOutOfBoundsException.
        chapters.forEachIndexed { i, chapter -> chapter?.let { properties.add(Property(names[i + 1], it)) } }
        return io.piano.android.analytics.model.Event.Builder(type, properties).build()
    }

    /**
     * Chapters are compared by content, because vararg arrays would otherwise compare by identity.
     * Two DisplayTitle events built with the same name are therefore equal.
     */
    override fun equals(other: Any?) = other is Event && other.type == type && other.label == label && other.chapters.contentEquals(chapters)

    /**
     * Uses the same three fields as equals, so equal events hash alike in sets and maps.
     */
    override fun hashCode() = 31 * (31 * type.hashCode() + label.hashCode()) + chapters.contentHashCode()

    override fun toString() = "$type($label, ${chapters.joinToString()})"

    sealed class PageDisplay(label: String, vararg chapters: String?) : Event("page.display", label, *chapters) {
        object AppFirstStart : PageDisplay("Premier lancement")
        object AppOpen : PageDisplay("Ouverture")
        object Kiosk : PageDisplay("Kiosque")
        object Library : PageDisplay("Mes éditions")
        object Offers : PageDisplay("Offres")
        object Account : PageDisplay("Mon compte")
        object Settings : PageDisplay("Paramètres")
        object Tutorial : PageDisplay("Tutoriel")
        object Feeds : PageDisplay("Actualités")
        class DisplayTitle(name: String) : PageDisplay("Titre", name)
        class DisplayIssue(name: String, subscribe: String) : PageDisplay("Numéro", name, subscribe)
        /**
         * For example, ReaderPage(3, name, sub) gives the label "Page 3" and the chapters Liseuse,
         * name, sub.
         */
        class ReaderPage(page: Int, name: String, subscribe: String) : PageDisplay("Page $page", "Liseuse", name, subscribe)
        class ReaderPageRead(page: Int, name: String, subscribe: String) : PageDisplay("Page lue $page", "Liseuse", name, subscribe)
        /**
         * The article name becomes the label here, and "Article" becomes the first chapter.
         */
        class ReaderArticle(name: String, category: String, subscribe: String) : PageDisplay(name, "Article", category, subscribe)
    }

    sealed class ClickAction(label: String, vararg chapters: String?) : Event("click.action", label, *chapters) {
        object Login : ClickAction("Connexion")
        object Logout : ClickAction("Déconnexion")
        class ReaderOpen(name: String, subscribe: String) : ClickAction("Lire", name, subscribe)
        class ReaderTextToSpeech(name: String, category: String, subscribe: String) : ClickAction("Écouter", name, category, subscribe)
        /**
         * The label comes from the enrichment type; a null name leaves chapter 1 out.
         */
        class ReaderEnrichment(type: Type, name: String?, category: String, subscribe: String) : ClickAction(type.label, name, category, subscribe) {
            enum class Type(val label: String) { LINK("Lien"), VIDEO("Vidéo"), SLIDESHOW("Diaporama") }
        }
    }

    sealed class ClickDownload(label: String, vararg chapters: String?) : Event("click.download", label, *chapters) {
        class Start(name: String, subscribe: String) : ClickDownload("Téléchargement", name, subscribe)
        class End(name: String, subscribe: String) : ClickDownload("Téléchargement terminé", name, subscribe)
    }

    /**
     * These events take only a label, so they carry no chapters.
     */
    sealed class ClickExit(label: String) : Event("click.exit", label) {
        object ReaderClose : ClickExit("Fermer la liseuse")
    }
}
