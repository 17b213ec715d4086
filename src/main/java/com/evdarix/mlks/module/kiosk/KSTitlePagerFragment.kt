/*
 * Shows catalog titles one page per title in a horizontal pager, below a header made of an
 * optional marketing view and a tab strip. onCreate reads the category, the selected title and the
 * favorite flag from saved state or arguments, queries Realm for the matching titles, and copies
 * them into the plain list the pager adapter reads. Realm change notifications only set a flag; a
 * five-second interval, started in onStart and bound until stop, copies the results again and
 * refreshes pager and tabs on the main thread. Vertical drags caught by a gesture detector on the
 * root container slide the header and pager up by at most the marketing view height, and onMeasure
 * keeps the pager's size and position in step with that offset. Page selections and onStart emit
 * presentation events on the root activity's event stream.
 */
package com.evdarix.mlks.module.kiosk

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.ui.loading.KSLoadingView
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.base.KSOnMarketingViewChangeListener
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleFragment
import com.evdarix.mlks.module.kiosk.title.TitleViewModel
import com.evdarix.mlks.module.kiosk.title.TitleViewModelFactory
import com.trello.rxlifecycle3.android.FragmentEvent
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class KSTitlePagerFragment : KSFragment(), KSOnMarketingViewChangeListener,
    RealmChangeListener<RealmResults<KCTitle>> {
    /** Width of the view (updated on layout).  */
    private var viewWidth = 0
    /** Current scroll offset.  */
    private var scrollOffset = 0
    /** Set to true when a realm update needs the view to be updated.  */
    private var pendingRefresh = false

    /**
     * Read from saved state or arguments in onCreate and written back unchanged in
     * onSaveInstanceState, so the selected title survives recreation.
     */
    private var titleObjectId: String? = null

    /**
     * Assigned in onCreate only when a root activity is present; observeCarousel reads it.
     */
    private lateinit var viewModel: TitleViewModel

    /** Position in the pager to which the view should snap to when it is created.  */
    private var initialPosition = 0
    /** The last active position. Used to fire accurate events.  */
    private var currentPosition = 0

    /**
     * Null when no category id was given or none matched; getTitle then falls back to the generic
     * kiosk string.
     */
    private var category: KCCategory? = null

    /**
     * Live Realm query. Its change listener is added in onCreateView and removed in onDestroyView;
     * the pager never reads it directly, only detached copies of it.
     */
    private var titlesResults: RealmResults<KCTitle>? = null

    private var headerContainer: LinearLayout? = null
    private var scrollContainer: LinearLayout? = null
    private var tabLayout: TabLayout? = null
    private var pager: ViewPager? = null

    private var marketingView: View? = null
    private var loadingView: KSLoadingView? = null

    /**
     * Detached snapshot indexed by the adapter and the events; it is replaced only in onCreate and
     * onCarouselTick.
     */
    private var titles: List<KCTitle> = emptyList()

    /**
     * Uses the configured category name when both a category and a root activity exist, otherwise
     * the generic kiosk title.
     */
    override fun getTitle(ctx: Context): String? {
        return if (category == null || mRootActivity == null) {
            ctx.getString(R.string.ks_kiosk_title)
        } else mRootActivity!!.appConfiguration.categoryName(category!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mRootActivity != null) {
            // The ViewModel is scoped to this fragment and built by a factory from the app
            // configuration.
            viewModel = rootActivity.appConfiguration.let {
                val factory = TitleViewModelFactory(it)
                ViewModelProvider(this, factory).get(TitleViewModel::class.java)
            }
            // Paired with the removal in onDestroy, so the listener spans the whole fragment
            // lifetime, not just the view.
            mRootActivity!!.addOnMarketingViewChangeListener(this)
        }

        val realmInstance = Utils.getRealmInstance()

        // Saved state wins over arguments; both use the same keys because onSaveInstanceState
        // writes them.
        val savedInstance = savedInstanceState ?: arguments
        var initialTitle: KCTitle? = null
        if (savedInstance != null) {
            val categoryObjectId = savedInstance.getString("CATEGORY_OBJECTID", null)
            category =
                realmInstance.where(KCCategory::class.java).equalTo("objectId", categoryObjectId)
                    .findFirst()
            titleObjectId = savedInstance.getString("TITLE_OBJECTID", null)
            initialTitle = realmInstance.where(KCTitle::class.java)
                .equalTo("objectId", titleObjectId)
                .findFirst()

            // The favorite listing ignores the category: every title flagged favorite, unsorted
            // and without the catalog filter. A category listing keeps catalog titles linked to
            // the category's mid, sorted by position.
            if (savedInstance.getBoolean("IS_FAVORITE", false)) {
                titlesResults = realmInstance.where(KCTitle::class.java)
                    .equalTo("mIsFavorite", true)
                    .findAll()
            } else if (category != null) {
                titlesResults = realmInstance.where(KCTitle::class.java)
                    .equalTo("categories.mid", category!!.mid)
                    .equalTo("inCatalog", true)
                    .findAll()
                    .sort("position")
            }
        }

        // Fallback when there is no bundle, or when it is not a favorite listing and no category
        // matched: all catalog titles by position.
        if (titlesResults == null)
            titlesResults =
                realmInstance.where(KCTitle::class.java).equalTo("inCatalog", true).findAll()
                    .sort("position")

        // copyFromRealm yields unmanaged objects, so the list the pager reads does not change
        // until a flagged refresh replaces it.
        titles = realmInstance.copyFromRealm(titlesResults!!)

        // Linear search by objectId; with titles A, B, C and C selected, initialPosition becomes
        // 2. With no match it stays 0.
        if (initialTitle != null) {
            for (i in titles.indices) {
                if (titles[i].objectId == initialTitle.objectId) {
                    initialPosition = i
                    break
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view is built while detached from a context or without a root activity.
        val context = context ?: return null
        val rootActivity: KSRootActivity = mRootActivity ?: return null

        val appConfiguration = rootActivity.appConfiguration
        rootActivity.applicationContext

        val detector = GestureDetector(rootActivity,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean {
                    return true
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // Cleared on every ACTION_DOWN in dispatchTouchEvent, so it tells only whether
                    // the gesture in progress scrolled.
                    KSKioskTitleFragment.setDidScrollInLastGesture(true)
                    // Only mostly vertical moves scroll the header. A positive distanceY (finger
                    // moving up) lowers the offset, which is clamped to the range from minus the
                    // marketing height to 0. With a 200px marketing view, offset -150 and
                    // distanceY 80 give -230, clamped to -200: the marketing view is hidden and
                    // the tabs sit at the top.
                    if (abs(distanceX) < abs(distanceY)) {
                        /* scrolling vertically */
                        scrollOffset -= Math.round(distanceY)
                        val minMesV = -measureMarketingViewHeight()
                        if (scrollOffset < minMesV) {
                            scrollOffset = minMesV
                        } else if (scrollOffset > 0) {
                            scrollOffset = 0
                        }

                        if (scrollContainer != null)
                            scrollContainer!!.y = scrollOffset.toFloat()

                        if (pager != null)
                            // The pager sits just below the scroll container, which holds both the
                            // marketing header and the tabs.
                            pager!!.y = (scrollOffset + measureHeaderHeight()).toFloat()
                    }
                    return true
                }
            })

        val containerView: FrameLayout = object : FrameLayout(rootActivity) {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                // The detector sees each event before the children, and super still dispatches it,
                // so page swipes and page content keep working.
                if (ev.action == MotionEvent.ACTION_DOWN)
                    KSKioskTitleFragment.setDidScrollInLastGesture(false)
                detector.onTouchEvent(ev)
                return super.dispatchTouchEvent(ev)
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                val widthSize = MeasureSpec.getSize(widthMeasureSpec)

                // Header heights depend on width, so a width change resets the scroll offset.
                if (widthSize != viewWidth) {
                    scrollOffset = 0
                    viewWidth = widthSize
                }

                if (scrollContainer != null)
                    scrollContainer!!.y = scrollOffset.toFloat()

                if (pager != null) {
                    pager!!.y = (scrollOffset + measureHeaderHeight()).toFloat()
                    val lp = pager!!.layoutParams
                    // Taller than the space below the header by the marketing height, so at full
                    // scroll the pager reaches the bottom. With height 1000, header 300 and
                    // marketing 200, the pager is 900 tall; at offset -200 its y is 100 and its
                    // bottom is at 1000. It is set before super.onMeasure so this pass uses it.
                    lp.height =
                        heightSize - measureHeaderHeight() + measureMarketingViewHeight()
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
        containerView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        containerView.setBackgroundColor(appConfiguration.themeMainBackgroundColor())

        scrollContainer = LinearLayout(context)
        scrollContainer!!.orientation = LinearLayout.VERTICAL
        scrollContainer!!.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        containerView.addView(scrollContainer)

        headerContainer = LinearLayout(context)
        headerContainer!!.orientation = LinearLayout.VERTICAL
        headerContainer!!.layoutParams = (
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
        scrollContainer!!.addView(headerContainer)

        // Must run after headerContainer exists; before that it returns early.
        updateMarketingView()

        tabLayout = CustomTabLayout(context)

        scrollContainer!!.addView(tabLayout)

        pager = ViewPager(context)
        pager!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        pager!!.setBackgroundColor(Color.WHITE)
        // The fragment pager adapter needs a view id for its child fragments; one id is generated
        // per process and shared by all instances.
        pager!!.id = pagerViewId
        pager!!.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return KSKioskTitleFragment.newInstance(titles[position])
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position].name
            }

            // Every page is rebuilt on a refresh, since titles may have moved or gone.
            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }
        }
        // The pager is a sibling of the scroll container, not a child, so it is positioned by hand
        // through y in onScroll and onMeasure.
        containerView.addView(pager)
        if (titlesResults != null) {
            titlesResults!!.addChangeListener(this)
        }

        // Restores the position found in onCreate or saved in onDestroyView. Position 0 needs no
        // call, since the pager starts there; -1 marks it as used.
        if (initialPosition > 0) {
            pager!!.setCurrentItem(initialPosition, false)
            currentPosition = initialPosition
            initialPosition = -1
        }

        if (tabLayout != null) {
            // It's up to this class to ensure that if a single title is set, the tab layout
            // is hidden, or that it is displayed with more than one title.
            tabLayout!!.setupWithViewPager(pager, true)
            // The base listener keeps the tab indicator in sync; the override also records the
            // position and emits KIOSK_PRESENT_TITLE for the selected title.
            pager!!.addOnPageChangeListener(object :
                TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    currentPosition = position
                    if (mRootActivity != null) {
                        val options: HashMap<String, Any> = HashMap(1)
                        options["title"] = titles[position]
                        mRootActivity!!.ksEvents.onNext(
                            KSEvent(
                                KSEvent.Event.KIOSK_PRESENT_TITLE,
                                options
                            )
                        )
                    }
                }
            })
        }
        // Hides the tabs for zero or one title.
        updateTabVisibility()

        // The loading overlay appears only when there are no titles yet; hideLoadingIfTitles hides
        // it after a refresh brings some.
        if (titles.size == 0) {
            loadingView = KSLoadingView(rootActivity)
            loadingView!!.layoutParams =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            containerView.addView(loadingView)
        }

        observeCarousel()

        return containerView
    }

    /**
     * Undoes the registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mRootActivity != null) {
            mRootActivity!!.removeOnMarketingViewChangeListener(this)
        }
    }

    /**
     * Remembers the current page so a view rebuilt for the same fragment reopens at that page.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (titlesResults != null) {
            titlesResults!!.removeChangeListener(this)
        }
        if (pager != null)
            initialPosition = pager!!.currentItem
    }

    /**
     * Rebuilds the header. It clears it, then asks the configuration for a new view unless the
     * configuration limits marketing to logged-out users and a member is authenticated.
     */
    private fun updateMarketingView() {
        if (headerContainer == null || mRootActivity == null) {
            return
        }
        if (headerContainer!!.childCount > 0) {
            headerContainer!!.removeAllViews()
        }

        val appConfiguration = mRootActivity!!.appConfiguration
        if (!appConfiguration.marketingViewShowedOnlyIfNotLogged()
            || KCMember.getMainAuthenticatedMember() == null) {
            marketingView =
                appConfiguration.marketingViewForCategory(mRootActivity!!, category)
        }

        if (marketingView == null) {
            return
        }

        // A view can have only one parent; addView throws if it is still attached elsewhere.
        if (marketingView!!.parent != null) {
            val parent = marketingView!!.parent
            if (parent is ViewGroup)
                parent.removeView(marketingView)
        }
        // Keeps any click listener the configuration already set.
        if (!marketingView!!.hasOnClickListeners()) {
            marketingView!!.setOnClickListener { view -> onMarketingViewClick(view) }
        }
        // The configured height may be WRAP_CONTENT, which measureMarketingViewHeight handles by
        // measuring unspecified.
        marketingView!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, appConfiguration
                .marketingViewHeightForCategory(mRootActivity!!, category)
        )
        headerContainer!!.addView(marketingView)
    }

    override fun onMarketingViewChange() {
        updateMarketingView()
    }

    /**
     * IS_FAVORITE is copied from the arguments rather than from restored state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("TITLE_OBJECTID", titleObjectId)
        outState.putBoolean("IS_FAVORITE", arguments?.getBoolean("IS_FAVORITE", false) ?: false)
        if (category != null) {
            outState.putString("CATEGORY_OBJECTID", category!!.objectId)
        }
    }

    /**
     * Each carousel emission rebuilds the marketing header. The observation is bound to the view
     * lifecycle, so it ends with the view.
     */
    private fun observeCarousel() {
        val liveDataCarousel = viewModel.carouselLiveData
        if (liveDataCarousel != null) {
            liveDataCarousel.observe(this.viewLifecycleOwner) {
                onMarketingViewChange()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Ticks every five seconds, first after five. The subscription is disposed at STOP and
        // delivers on the main thread, so the adapter and views are touched on the UI thread. A
        // Realm change can thus take up to five seconds to show.
        Flowable.interval(5000, 5000, TimeUnit.MILLISECONDS)
            .repeat()
            .compose(bindUntilEvent(FragmentEvent.STOP))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onCarouselTick)

        val context = context
        if (context != null) {
            if (activity != null) {
                activity!!.title = getTitle(context)
            }
        }
        // Events need the root activity; without one only the title is set.
        val root = mRootActivity ?: return

        val events = root.ksEvents
        if (category != null) {
            val options: HashMap<String, Any> = HashMap(1)
            options["category"] = category!!
            events.onNext(KSEvent(KSEvent.Event.KIOSK_PRESENT_CATEGORY, options))
        }

        // Guards against an index past the list, such as an empty listing with position 0.
        if (currentPosition < titles.size) {
            val options: HashMap<String, Any> = HashMap(1)
            options["title"] = titles[currentPosition]
            events.onNext(KSEvent(KSEvent.Event.KIOSK_PRESENT_TITLE, options))
        }
    }

    /**
     * Only marks the data stale, so several changes between ticks lead to a single refresh.
     */
    override fun onChange(element: RealmResults<KCTitle>?) {
        pendingRefresh = true
    }

    /**
     * Copies the results again and notifies the adapter; since getItemPosition returns
     * POSITION_NONE, every page is rebuilt against the new list.
     */
    private fun onCarouselTick(l: Long) {
        if (pendingRefresh) {
            titles = Utils.getRealmInstance().copyFromRealm(titlesResults!!)
            if (pager != null)
                pager!!.adapter!!.notifyDataSetChanged()
            updateTabVisibility()
            hideLoadingIfTitles()
            pendingRefresh = false
        }
    }

    private fun updateTabVisibility() {
        if (tabLayout == null) return
        if (titles.size <= 1)
            tabLayout!!.visibility = View.GONE
        else
            tabLayout!!.visibility = View.VISIBLE
    }

    private fun hideLoadingIfTitles() {
        // The overlay stays visible while the list is empty.
        if (titles.size == 0 || loadingView == null) return
        loadingView!!.visibility = View.GONE
    }

    /** Measures and retrieves the header height (based on the current width) .  */
    private fun measureHeaderHeight(): Int {
        // The width is exact and the height unspecified, giving the natural header height.
        if (scrollContainer != null)
            // Measures the whole scroll container, so the result includes the tab strip as well as
            // the marketing header.
            scrollContainer!!.measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED
            )

        return if (scrollContainer == null) 0 else scrollContainer!!.measuredHeight
    }

    /** Measures and retrieves the marketing view height (based on the current width) .  */
    private fun measureMarketingViewHeight(): Int {
        // Without a marketing view the height is 0, so the vertical scroll range shrinks to the
        // single offset 0.
        if (marketingView == null) return 0

        val rootActivity = mRootActivity ?: return 0
        val appConfiguration = rootActivity.appConfiguration
        val marketingHeight =
            appConfiguration.marketingViewHeightForCategory(rootActivity.applicationContext, category)

        // A WRAP_CONTENT setting measures to the view's natural height; any other value is used as
        // an exact height.
        marketingView!!.measure(
            MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
            if (marketingHeight == ViewGroup.LayoutParams.WRAP_CONTENT)
                MeasureSpec.UNSPECIFIED
            else
                MeasureSpec.makeMeasureSpec(
                    marketingHeight,
                    MeasureSpec.EXACTLY
                )
        )

        return marketingView!!.measuredHeight
    }

    companion object {

        private val pagerViewId = View.generateViewId()

        @JvmStatic
        fun newInstance(category: KCCategory?, selectedTitle: KCTitle?): KSTitlePagerFragment {
            val fragment = KSTitlePagerFragment()
            val args = Bundle()

            if (category != null) {
                args.putString("CATEGORY_OBJECTID", category.objectId)
            }
            if (selectedTitle != null) {
                args.putString("TITLE_OBJECTID", selectedTitle.objectId)
            }
            args.putBoolean("IS_FAVORITE", false)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newFavoriteInstance(selectedTitle: KCTitle?): KSTitlePagerFragment {
            val fragment = KSTitlePagerFragment()
            val args = Bundle()

            args.putBoolean("IS_FAVORITE", true)
            args.putString("TITLE_OBJECTID", selectedTitle!!.objectId)

            fragment.arguments = args
            return fragment
        }

        private fun onMarketingViewClick(view: View) {
        }
    }
}
