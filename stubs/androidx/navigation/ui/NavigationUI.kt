// Stand-in for androidx.navigation:navigation-ui-ktx (not served on Maven Central): the action bar
// follows the NavController, and Up goes back within the graph.
package androidx.navigation.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavGraph

/** The top-level destinations (the graph's start) show no Up arrow; [fallbackOnNavigateUpListener] handles Up there. */
class AppBarConfiguration(
    navGraph: NavGraph,
    val fallbackOnNavigateUpListener: () -> Boolean = { false },
) {
    val topLevelDestinations: Set<Int> = setOf(navGraph.startDestinationId)
}

fun NavController.navigateUp(configuration: AppBarConfiguration): Boolean {
    val current = currentDestination
    return if (current != null && current.id in configuration.topLevelDestinations) {
        configuration.fallbackOnNavigateUpListener()
    } else {
        navigateUp()
    }
}

/** Shows the Up arrow off the top-level destinations and the destination's label as the title. */
fun AppCompatActivity.setupActionBarWithNavController(navController: NavController, configuration: AppBarConfiguration) {
    navController.addOnDestinationChangedListener { _, destination ->
        supportActionBar?.let { actionBar ->
            destination.label?.let { actionBar.title = it }
            actionBar.setDisplayHomeAsUpEnabled(destination.id !in configuration.topLevelDestinations)
        }
    }
}
