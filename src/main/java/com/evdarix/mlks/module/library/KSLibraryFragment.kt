/*
 * The active tab is kept in the tab field. It is read at creation from saved state or from
 * newInstance's arguments, and saved again with the instance state. onCreateView builds a grid
 * whose Realm adapter starts with the current tab's query. Selecting a tab swaps the adapter's
 * data for the other query rather than building a new list. Without the purchases option there is
 * no tab bar, but a saved or passed tab of 1 still selects the hasRight query.
 */
package com.evdarix.mlks.module.library

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.ui.issue.KSIssueView
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.KSActionsUtils
import com.google.android.material.tabs.TabLayout
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort

/**
 * The reader's issues, newest first: tab 0 the editions in the library (downloaded), tab 1 (when
 * the configuration enables it) the purchases, every issue the member has a right to. A tap
 * opens the issue, or downloads it first.
 */
class KSLibraryFragment : KSFragment() {

    private var tab = 0

    override fun getTitle(ctx: Context): String? = ctx.getString(R.string.home_menu_library)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the arguments, so a tab picked by the user survives
        // recreation. With neither, the tab is 0.
        tab = (savedInstanceState ?: arguments)?.getInt(TAB, 0) ?: 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAB, tab)
    }

    /**
     * Any tab other than TAB_PURCHASES queries the inLibrary flag. Realm then sorts the results by
     * date, newest first.
     */
    private fun issuesOf(tab: Int): RealmResults<KCIssue> =
        Utils.getRealmInstance().where(KCIssue::class.java)
            .equalTo(if (tab == TAB_PURCHASES) "hasRight" else "inLibrary", true)
            .findAll().sort("date", Sort.DESCENDING)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = rootActivity
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(mConfiguration.themeMainBackgroundColor())

        // The grid fits as many cells as the screen width holds, with a minimum of two. A 1080 px
        // screen with 400 px cells gives 2 columns; with 300 px cells it gives 3.
        val columns = maxOf(2, resources.displayMetrics.widthPixels / mConfiguration.issueViewCellWidth(activity))
        val list = RecyclerView(activity)
        list.layoutManager = GridLayoutManager(activity, columns)
        val adapter = object : RealmRecyclerViewAdapter<KCIssue, KSIssueView.Holder>(issuesOf(tab), true) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KSIssueView.Holder {
                val view = KSIssueView(activity)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mConfiguration.issueViewCellHeight(activity))
                return KSIssueView.Holder(view)
            }

            override fun onBindViewHolder(holder: KSIssueView.Holder, position: Int) {
                val issue = data?.get(position) ?: return
                holder.issueView.setIssue(issue)
                holder.issueView.setOnClickListener {
                    KSActionsUtils.requestIssueContent(activity, issue, RequestContext.none(), holder.issueView.getmCoverView().imageView)
                }
            }

            override fun onViewRecycled(holder: KSIssueView.Holder) {
                holder.issueView.recycle()
            }
        }

        if (mConfiguration.libraryEnableMyPurchase()) {
            val tabs = TabLayout(activity)
            // The second argument selects a tab as it is added, so the bar opens on the saved tab.
            // The listener is attached afterwards, so this initial selection runs no query; the
            // adapter already holds issuesOf(tab).
            tabs.addTab(tabs.newTab().setText(R.string.ks_library_editions), tab != TAB_PURCHASES)
            tabs.addTab(tabs.newTab().setText(R.string.ks_library_my_purchases), tab == TAB_PURCHASES)
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(selected: TabLayout.Tab) {
                    // The field is updated first, so the choice is saved with the instance state.
                    // updateData then keeps the same adapter and grid and only replaces their
                    // data.
                    tab = selected.position
                    adapter.updateData(issuesOf(tab))
                }

                override fun onTabUnselected(unselected: TabLayout.Tab) {}
                override fun onTabReselected(reselected: TabLayout.Tab) {}
            })
            layout.addView(tabs)
        }
        list.adapter = adapter
        // A height of 0 with weight 1 gives the grid all the space below the tab bar.
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return layout
    }

    companion object {
        private const val TAB = "TAB"
        /**
         * This is the position of the second tab added in onCreateView, and the only value that
         * selects the hasRight query.
         */
        private const val TAB_PURCHASES = 1

        @JvmStatic
        fun newInstance(tab: Int): KSLibraryFragment {
            val fragment = KSLibraryFragment()
            fragment.arguments = Bundle().apply { putInt(TAB, tab) }
            return fragment
        }
    }
}
