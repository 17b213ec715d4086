/*
 * Hosts the debug screens in one activity: it inflates the layout, takes the NavController of the
 * NavHostFragment in that layout, builds a navigation graph in code with four fragment
 * destinations and wires the action bar to it. The graph must be set before AppBarConfiguration is
 * built, because the configuration reads the graph's start destination.
 */
package com.evdarix.mlks.module.debug

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController

import com.evdarix.mlks.R
import com.evdarix.mlks.databinding.ActivityDebugBinding
import com.evdarix.mlks.module.debug.dbviewer.DataBaseViewerFragment
import com.evdarix.mlks.module.debug.info.InfoFragment
import com.evdarix.mlks.module.debug.menu.DebugMenuFragment
import com.evdarix.mlks.module.debug.settings.SettingsFragment

class DebugActivity : AppCompatActivity() {

    lateinit var binding: ActivityDebugBinding
    lateinit var navController : NavController
    lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        binding = ActivityDebugBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast throws if the layout has no NavHostFragment under this id, so the binding must
        // be set as content first for the fragment to exist.
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_debug) as NavHostFragment
        navController = navHost.navController

        // Routes are plain strings, so navigation elsewhere must use these exact names; the menu
        // fragment is the start destination.
        navController.graph = navController.createGraph(startDestination = "DebugMenuFragment") {
            fragment<DebugMenuFragment>("DebugMenuFragment")
            fragment<SettingsFragment>("SettingsFragment")
            fragment<DataBaseViewerFragment>("DataBaseViewerFragment")
            fragment<InfoFragment>("InfoFragment")
        }

        // Because the configuration is built from the graph, only the start destination counts as
        // top level, so the Up arrow shows on the other three screens. The fallback returns false,
        // so nothing extra happens when the controller cannot go up.
        appBarConfiguration = AppBarConfiguration(navController.graph, fallbackOnNavigateUpListener = {
            false
        })

        setupActionBarWithNavController(navController, appBarConfiguration)
    }

    /**
     * Pops the back stack through the controller, and if that is not possible the default activity
     * handling runs.
     */
    override fun onSupportNavigateUp(): Boolean = navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
}
