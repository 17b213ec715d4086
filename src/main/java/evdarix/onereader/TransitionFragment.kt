package evdarix.onereader

import androidx.fragment.app.FragmentManager

/**
 * The transition from the cover to the pages through the page advert: ReaderFragment's advert and
 * its countdown, opened over the reader by [Navigator.openTransitionFragment].
 */
object TransitionFragment {
    fun openTransitionFragment(fragmentManager: FragmentManager) = Navigator.openTransitionFragment(fragmentManager)
}
