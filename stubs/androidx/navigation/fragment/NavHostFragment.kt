// Stand-in for androidx.navigation:navigation-fragment-ktx (not served on Maven Central): the
// fragment that hosts a NavController and shows its destinations as child fragments.
package androidx.navigation.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraphBuilder

/** A destination shown by the fragment class [className]. */
class FragmentDestination(route: String, val className: String) : NavDestination(route)

inline fun <reified F : Fragment> NavGraphBuilder.fragment(route: String) {
    addDestination(FragmentDestination(route, F::class.java.name))
}

/** The NavController of the nearest NavHostFragment above this fragment. */
fun Fragment.findNavController(): NavController {
    var fragment: Fragment? = this
    while (fragment != null) {
        if (fragment is NavHostFragment) return fragment.navController
        fragment = fragment.parentFragment
    }
    throw IllegalStateException("Fragment $this does not have a NavController set")
}

open class NavHostFragment : Fragment() {

    private val containerId: Int by lazy { if (id != 0) id else View.generateViewId() }

    val navController: NavController by lazy {
        NavController(requireContext()).also { controller ->
            controller.show = { destination, addToBackStack -> show(destination, addToBackStack) }
            controller.pop = { childFragmentManager.popBackStack() }
            // The system Back pops the child back stack (this is the primary navigation fragment);
            // the controller follows it.
            childFragmentManager.addOnBackStackChangedListener {
                controller.onPoppedByHost(childFragmentManager.backStackEntryCount)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    private fun show(destination: NavDestination, addToBackStack: Boolean) {
        val className = (destination as? FragmentDestination)?.className
            ?: throw IllegalArgumentException("Destination ${destination.route} is not a fragment")
        val fragment = childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, className)
        childFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            replace(containerId, fragment, destination.route)
            setPrimaryNavigationFragment(fragment)
            if (addToBackStack) addToBackStack(destination.route)
        }.commit()
    }
}
