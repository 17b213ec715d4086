// Stand-in for androidx.navigation (navigation-runtime-ktx), which is not served on Maven Central:
// a graph built in code and a controller with its back stack. Only what the app calls.
package androidx.navigation

import android.content.Context

/** A screen of the graph, found by its route or by the id derived from it. */
open class NavDestination(val route: String) {
    val id: Int = route.hashCode()
    var label: CharSequence? = null
}

/** The destinations of the app, with the route opened first. */
class NavGraph(val startDestinationRoute: String, val nodes: List<NavDestination>) {
    val startDestinationId: Int get() = startDestinationRoute.hashCode()
    fun findNode(route: String): NavDestination? = nodes.firstOrNull { it.route == route }
    fun findNode(id: Int): NavDestination? = nodes.firstOrNull { it.id == id }
}

class NavGraphBuilder(private val startDestination: String) {
    private val destinations = mutableListOf<NavDestination>()
    fun addDestination(destination: NavDestination) {
        destinations += destination
    }
    fun build(): NavGraph = NavGraph(startDestination, destinations.toList())
}

fun NavController.createGraph(startDestination: String, builder: NavGraphBuilder.() -> Unit): NavGraph =
    NavGraphBuilder(startDestination).apply(builder).build()

/**
 * Keeps the back stack of destinations and hands each change to the host ([show] opens a
 * destination, [pop] closes the top one), which then shows the screen.
 */
open class NavController(val context: Context) {

    fun interface OnDestinationChangedListener {
        fun onDestinationChanged(controller: NavController, destination: NavDestination)
    }

    internal var show: (destination: NavDestination, addToBackStack: Boolean) -> Unit = { _, _ -> }
    internal var pop: () -> Unit = {}

    private val backStack = ArrayDeque<NavDestination>()
    private val listeners = mutableListOf<OnDestinationChangedListener>()
    private var navGraph: NavGraph? = null

    /** Setting a graph clears the back stack and opens its start destination. */
    var graph: NavGraph
        get() = navGraph ?: throw IllegalStateException("You must call setGraph() before calling getGraph()")
        set(value) {
            navGraph = value
            backStack.clear()
            val start = value.findNode(value.startDestinationRoute)
                ?: throw IllegalArgumentException("No destination for start route ${value.startDestinationRoute}")
            open(start, false)
        }

    val currentDestination: NavDestination? get() = backStack.lastOrNull()

    fun navigate(route: String) {
        open(graph.findNode(route) ?: throw IllegalArgumentException("Navigation destination $route cannot be found"), true)
    }

    fun navigate(resId: Int) {
        open(graph.findNode(resId) ?: throw IllegalArgumentException("Navigation destination id $resId cannot be found"), true)
    }

    /** Pops the top destination; false (nothing done) when only the start destination is left. */
    fun popBackStack(): Boolean {
        if (backStack.size <= 1) return false
        backStack.removeLast()
        pop()
        notifyChanged()
        return true
    }

    fun navigateUp(): Boolean = popBackStack()

    fun addOnDestinationChangedListener(listener: OnDestinationChangedListener) {
        listeners += listener
        currentDestination?.let { listener.onDestinationChanged(this, it) }
    }

    fun removeOnDestinationChangedListener(listener: OnDestinationChangedListener) {
        listeners -= listener
    }

    /** Called by the host when its own back handling already removed the top screen. */
    internal fun onPoppedByHost(depth: Int) {
        var changed = false
        while (backStack.size > depth + 1) {
            backStack.removeLast()
            changed = true
        }
        if (changed) notifyChanged()
    }

    private fun open(destination: NavDestination, addToBackStack: Boolean) {
        backStack.addLast(destination)
        show(destination, addToBackStack)
        notifyChanged()
    }

    private fun notifyChanged() {
        val destination = currentDestination ?: return
        listeners.toList().forEach { it.onDestinationChanged(this, destination) }
    }
}
