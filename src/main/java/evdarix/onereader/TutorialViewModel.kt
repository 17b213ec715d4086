/*
 * Builds the tutorial page list once, at construction, by filtering every Tutorials value against
 * the session's ReaderSettings, and publishes it as LiveData that is never updated afterwards. The
 * factory passes its one session to each model it creates.
 */
package evdarix.onereader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.tutorial.Tutorials

/**
 * The tutorial pages for what the session's settings enable: articles by tap or long press,
 * the summary, listening and sharing only when the reader offers them.
 */
class TutorialViewModel(session: ReaderSession) : ViewModel() {

    val pages: LiveData<ArrayList<TutorialPage>> = MutableLiveData(buildPages(session))

    private fun buildPages(session: ReaderSession): ArrayList<TutorialPage> {
        val settings = session.readerSettings
        // Pages keep the enum's declaration order, and values not named in the when are always
        // kept. ARTICLES and ARTICLES_LONG_PRESS test opposite values of one flag, so exactly one
        // of them appears.
        return ArrayList(Tutorials.values().filter {
            when (it) {
                Tutorials.ARTICLES -> !settings.shouldEnableLongPressOnArticles
                Tutorials.ARTICLES_LONG_PRESS -> settings.shouldEnableLongPressOnArticles
                Tutorials.SUMMARY -> settings.isSummaryEnabled
                Tutorials.LISTEN -> settings.textToSpeechEnabled
                Tutorials.SHARE -> settings.getShareUrl() != null
                else -> true
            }
        }.map { TutorialPage(it) })
    }
}

class TutorialViewModelFactory(private val session: ReaderSession) : ViewModelProvider.Factory {
    /**
     * A TutorialViewModel is returned whatever class is asked for; the unchecked cast assumes the
     * caller requested that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TutorialViewModel(session) as T
}
