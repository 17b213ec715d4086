package evdarix.onereader

import com.evdarix.onereader.data.tutorial.Tutorials

/**
 * One card of the reader tutorial.
 */
data class TutorialPage(val tutorial: Tutorials)
