/*
 * Shows the kiosk catalog as one vertical list over live Realm results: a marketing row first, a
 * favorites row when any title is marked favorite, then one row per category in ascending
 * "position" order. onCreate builds the view model and runs the Realm queries, and onCreateView
 * wraps a RecyclerView and a floating search button in a FrameLayout, then observes the view
 * model's carousel LiveData. Each carousel change rebuilds the marketing view and rebinds every
 * row. The list's onMeasure derives a column count from its width and passes it to the category
 * views created so far. The scroll position is saved when the view is destroyed and restored when
 * it is rebuilt.
 */
package com.evdarix.mlks.module.kiosk.catalog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.IntDef
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.vendor.afc.WeakArrayList
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.ui.ads.KSINativeAdView
import com.evdarix.mlks.core.ui.ads.KSNativeAdViewHolder
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogCategoryView
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogFavoriteView
import com.evdarix.mlks.module.kiosk.search.SearchFragment
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import kotlin.math.floor

open class KSKioskCatalogFragment : KSFragment() {
    private lateinit var viewModel: CatalogViewModel
    /**
     * Written in onDestroyView and read in onCreateView, so the list reopens near where it was
     * left; starts at the top (0).
     */
    private var firstVisiblePosition: Int = 0
    private var categories: RealmResults<KCCategory>? = null
    private var favorites: RealmResults<KCTitle>? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Filled in onCreateViewHolder with each category row view, so onMeasure can push a new column
     * count to them.
     */
    private val categoryViews = WeakArrayList<KSKioskCatalogCategoryView>()
    /**
     * Set only by updateMarketingView; stays null when the configuration never supplies a view,
     * and row 0 is then left empty.
     */
    private var marketingView: View?= null

    /**
     * Starts at 2 and is replaced only by measured counts above 2.
     */
    private var columnCount = 2
    private var rootLayout: FrameLayout? = null

    /**
     * The values are the ones getItemViewType returns and onCreateViewHolder switches on; with
     * SOURCE retention the annotation exists only for lint checks on the viewType parameter.
     */
    @IntDef(
        ViewType.LINEAR,
        ViewType.FAVORITE,
        ViewType.CATEGORY
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class ViewType {
        companion object {
            const val LINEAR = 0
            const val FAVORITE = 1
            const val CATEGORY = 2
        }
    }

    companion object {
        private val TAG = KSKioskCatalogFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appConfiguration: KSConfiguration = rootActivity.appConfiguration
        val factory = CatalogViewModelFactory(appConfiguration)
        // The factory passes the app configuration to CatalogViewModel, and the provider scopes
        // the instance to this fragment.
        viewModel = ViewModelProvider(this, factory).get(CatalogViewModel::class.java)

        // The queries run whenever the results are not loaded yet, including after a state
        // restore, so the adapter always gets category data and the favorites row.
        if (categories == null || favorites == null) {
            val realm = Utils.getRealmInstance()
            categories = realm.where(KCCategory::class.java).findAll().sort("position")
            favorites = realm.where(KCTitle::class.java).equalTo("mIsFavorite", true).findAll()
        }
    }

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.ks_kiosk_title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a root activity there is no configuration to build rows with, so no view is
        // created.
        if (mRootActivity == null) return null

        val ctx: Context = this.context ?: return null
        // Captured so the search click listener can pass this fragment to onSearchClick.
        val self = this

        rootLayout = FrameLayout(ctx)

        val rootActivity: KSRootActivity = mRootActivity!!
        val appConfiguration: KSConfiguration = rootActivity.appConfiguration

        // Runs before the adapter exists so the first bind of row 0 already has a marketing view
        // to insert.
        updateMarketingView()

        recyclerView = object : RecyclerView(ctx) {
            override fun onMeasure(
                widthSpec: Int,
                heightSpec: Int
            ) {
                super.onMeasure(widthSpec, heightSpec)

                // Copies the fragment's field into a local so the null check smart casts; the
                // field is assigned before any measure pass.
                val recyclerView = recyclerView

                if (recyclerView != null) {
                    // Number of category cells that fit in the measured width
                    val viewWidth = recyclerView.measuredWidth
                    val refViewSize = appConfiguration.catalogCategoryCellWidth(ctx)
                    // For example, a measured width of 1080 and a cell width of 300 give
                    // floor(3.6) = 3 columns.
                    val count = floor((viewWidth / refViewSize).toDouble()).toInt()
                    // A count of 2 or less is ignored, so a narrow screen keeps the current value;
                    // a new count above 2 resets the prefetch count of every tracked category
                    // view.
                    if (count != columnCount && count > 2) {
                        columnCount = count
                        for (catView in categoryViews) {
                            catView.setInitialItemPrefetchItemCount(columnCount)
                        }
                    }
                }

            }
        }

        recyclerView?.setBackgroundColor(appConfiguration.themeMainBackgroundColor())

        recyclerView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView?.layoutManager = LinearLayoutManager(ctx)

        // The layout manager keeps this as a pending position and applies it at the first layout
        // once the adapter is set.
        recyclerView?.layoutManager?.scrollToPosition(firstVisiblePosition)
        // With automatic updates on, the adapter listens to the categories results and reports
        // changes itself; dataOffset shifts those notifications past the leading rows.
        recyclerView?.adapter = object : RealmRecyclerViewAdapter<KCCategory, RecyclerView.ViewHolder>(categories, true) {

            // Rows before the categories: the marketing row, plus the favorites row when there are favorites
            private val favoriteRowCount: Int
                get() {
                    // With no favorites only the marketing row precedes the categories; otherwise
                    // the favorites row adds one more. Example: 3 favorites and 10 categories give
                    // 12 items, and category 0 sits at position 2.
                    if (favorites == null || favorites!!.isEmpty()) {
                        return 1
                    }

                    return 2
                }

            override fun getItemCount(): Int {
                return super.getItemCount() + this.favoriteRowCount
            }

            override fun dataOffset(): Int {
                return this.favoriteRowCount
            }

            override fun getItemViewType(position: Int): Int {
                // Position 0 is always the marketing row, even when marketingView is null;
                // position 1 is the favorites row only when favorites exist, and every other
                // position is a category.
                when (position) {
                    0 -> {
                        return ViewType.LINEAR
                    }
                    1 -> {
                        if (favorites != null && !favorites!!.isEmpty()) {
                            return ViewType.FAVORITE
                        }
                    }
                }
                return ViewType.CATEGORY
            }

            override fun onBindViewHolder(
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                when {
                    // The marketing view is detached from its current parent before being added,
                    // because an Android view can have only one parent.
                    holder is LinearHolder && marketingView != null -> {
                        val marketingViewContainer: LinearLayout = holder.layout
                        marketingView!!.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            appConfiguration.marketingViewHeightForCatalog(ctx)
                        )
                        if (marketingView!!.parent != null) (marketingView!!.parent as ViewGroup?)!!.removeView(
                            marketingView
                        )
                        marketingViewContainer.addView(marketingView)
                    }
                    holder is KSKioskCatalogFavoriteView.Holder && favorites != null -> {
                        holder.favoriteView.setFavorites(favorites!!)
                        // The favorites row has no category, so the colour is chosen from its
                        // position alone.
                        holder.favoriteView.setBackgroundColor(
                            appConfiguration.catalogCategoryBackgroundColor(
                                position,
                                null
                            )
                        )
                    }
                    holder is KSKioskCatalogCategoryView.Holder && categories != null -> {
                        // Maps the adapter position back to a result index, e.g. position 5 with a
                        // favorites row gives category 3.
                        val index = position - this.favoriteRowCount
                        // Skips the bind when the results have shrunk below the index, leaving the
                        // row's previous content.
                        if (categories!!.size > index) {
                            val category = categories!![index]
                            holder.categoryView.setCategory(category)
                            holder.categoryView.setBackgroundColor(
                                appConfiguration.catalogCategoryBackgroundColor(
                                    position,
                                    category
                                )
                            )
                        }
                    }
                    holder is KSNativeAdViewHolder -> {
                        val adView = holder.view
                        if (adView is KSINativeAdView) {
                            // An ad that has already loaded is not reloaded when its row is bound
                            // again.
                            if (!adView.isLoaded) {
                                adView.load(null, null)
                            }
                        }
                    }
                }
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                @ViewType viewType: Int
            ): RecyclerView.ViewHolder {
                when (viewType) {
                    ViewType.LINEAR -> {
                        val layout = LinearLayout(ctx)
                        layout.orientation = LinearLayout.VERTICAL
                        layout.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )

                        return LinearHolder(layout)
                    }
                    ViewType.FAVORITE -> {
                        val catView = KSKioskCatalogFavoriteView(mRootActivity!!)
                        val catViewHeight = appConfiguration.catalogCategoryHeight(mRootActivity!!)
                        catView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            catViewHeight
                        )

                        val holder = KSKioskCatalogFavoriteView.Holder(catView)
                        return holder
                    }
                    ViewType.CATEGORY -> {
                        val catView = KSKioskCatalogCategoryView(mRootActivity!!)
                        val catViewHeight = appConfiguration.catalogCategoryHeight(ctx)
                        catView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            catViewHeight
                        )

                        // Registered here so later width changes reach this view from onMeasure.
                        categoryViews.add(catView)

                        return KSKioskCatalogCategoryView.Holder(catView)
                    }
                    else -> {
                        // Any unknown type gets an empty placeholder view instead of failing.
                        val catView = View(ctx)
                        return object : RecyclerView.ViewHolder(catView) {}
                    }
                }
            }

            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                super.onViewRecycled(holder)

                // Clearing the container detaches the marketing view, so the next bind of row 0
                // can add it to whichever container it gets.
                if (holder is LinearHolder) {
                    holder.layout.removeAllViews()
                } else if (holder is KSKioskCatalogCategoryView.Holder) {
                    holder.categoryView.recycle()
                } else if (holder is KSNativeAdViewHolder) {
                    val adView = holder.view
                    if (adView is KSINativeAdView) {
                        adView.recycle()
                    }
                }
            }
        }



        // Added before the search button, so the button is drawn on top of the list in the
        // FrameLayout.
        rootLayout!!.addView(recyclerView)

        if (showSearchButton()) {
            // Inflated against rootLayout for its layout params but not attached, then added
            // explicitly.
            val button = LayoutInflater.from(ctx)
                .inflate(R.layout.view_catalog_search_button, rootLayout, false)
            rootLayout!!.addView(button)

            button.findViewById<View>(R.id.floatingButton).setOnClickListener {
                onSearchClick(self, it)
            }
        }

        // Must run after the view exists, since the observer is bound to viewLifecycleOwner and
        // stops when this view is destroyed.
        observeCarousel()
        return rootLayout
    }

    override fun onDestroyView() {

        super.onDestroyView()

        if (recyclerView != null) {
            // Saves the first fully visible row before dropping the list reference, so the next
            // onCreateView can scroll back to it.
            val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager?

            firstVisiblePosition =
                (if (layoutManager != null) layoutManager.findFirstCompletelyVisibleItemPosition() else 0)!!
            recyclerView = null
        }
    }

    /**
     * Each start announces the catalog on the activity's event stream and unlocks the navigation
     * drawer.
     */
    override fun onStart() {
        super.onStart()

        val activity = mRootActivity
        if (activity != null) {
            activity.ksEvents.onNext(KSEvent(KSEvent.Event.KIOSK_PRESENT_CATALOG, null))
            activity.unlockNavigationDrawer()
        }
    }

    /**
     * Asks the configuration for a fresh marketing view each call; when the view is meant only for
     * logged-out users and a member is signed in, it returns early and marketingView keeps
     * whatever it held.
     */
    fun updateMarketingView() {
        val activity = mRootActivity ?: return

        val appConfiguration: KSConfiguration = activity.appConfiguration
        if (appConfiguration.marketingViewShowedOnlyIfNotLogged() && KCMember.getMainAuthenticatedMember() != null) {
            return
        }

        marketingView = appConfiguration.marketingViewForCatalog(activity)
    }

    /**
     * Not open, so this always returns true and the search button is always added.
     */
    fun showSearchButton(): Boolean {
        return true
    }


    private fun observeCarousel() {
        val carouselLiveData = viewModel.carouselLiveData
        carouselLiveData?.observe(
            viewLifecycleOwner,
            Observer { results: RealmResults<KCTitle> ->
                onCarouselChanged(
                    this, results
                )
            }
        )
    }

    /**
     * The results themselves are not read; any change only rebuilds the marketing view and rebinds
     * all rows, and the row 0 bind moves the new view into place.
     */
    private fun onCarouselChanged(
        fragment: KSKioskCatalogFragment,
        results: RealmResults<KCTitle>
    ) {
        fragment.updateMarketingView()
        fragment.recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Opens a SearchFragment when a root activity is present and logs the click either way.
     */
    fun onSearchClick(fragment: KSKioskCatalogFragment, view: View?) {
        val searchFragment = SearchFragment()
        val activity = fragment.mRootActivity
        if (activity != null) {


            // The search screen is added over the catalog rather than replacing it, and Back
            // removes it through the back stack entry. It goes in the root activity's container,
            // so a screen pushed from it (the articles filters) comes back to it.
            activity.supportFragmentManager.beginTransaction()
                .setReorderingAllowed(false)
                .add(
                    R.id.ks_root_container,
                    searchFragment,
                    SearchFragment::class.java.name
                )
                .addToBackStack(SearchFragment::class.java.name)
                .commit()


        }
        Log.e("Floating Button Click Success", "Floating Button Click Success")

    }

    /**
     * Plain holder for the vertical container that the marketing row's view is placed into at bind
     * time.
     */
    class LinearHolder internal constructor(val layout: LinearLayout) :
        RecyclerView.ViewHolder(layout)


}
