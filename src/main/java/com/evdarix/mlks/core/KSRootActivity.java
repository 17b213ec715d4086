/*
 * The kiosk's single activity wires the app-wide event subject to this activity's observers,
 * builds the views, and hands the menu configuration to HomePresenter. The presenter calls back
 * initBottomMenu and initDrawerMenu to fill the two menus, then routes each click to one of the
 * goTo or open methods. Most of those pass through show, which makes a screen the root when it
 * came from the bottom bar and pushes it on the back stack otherwise. Each lifecycle step is
 * forwarded to the tracking manager in a fixed order around the framework's own call. The purchase
 * listener stays registered on the KCContext from the end of onCreate until onDestroy.
 */
package com.evdarix.mlks.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuItem;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.events.observers.KSDebugObserver;
import com.evdarix.mlks.core.events.observers.KSStatsObserver;
import com.evdarix.mlks.core.events.observers.KSTutorialObserver;
import com.evdarix.mlks.core.events.observers.KSWebAuthObserver;
import com.evdarix.mlks.module.about.KSAboutFragment;
import com.evdarix.mlks.module.account.KSMemberInfoFragment;
import com.evdarix.mlks.module.base.KSModuleInterface;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.debug.DebugActivity;
import com.evdarix.mlks.module.base.KSOnMarketingViewChangeListener;
import com.evdarix.mlks.module.feed.KSFeedPagerFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.offers.KSOffersFragment;
import com.evdarix.mlks.module.feed.article.ArticleFragment;
import com.evdarix.mlks.module.feed.article.KSArticlePagerFragment;
import com.evdarix.mlks.module.feed.articleLoader.ArticleLoaderFragment;
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment;
import com.evdarix.mlks.module.home.HomeContract;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.evdarix.mlks.module.home.HomePresenter;
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor;
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor;
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor;
import com.evdarix.mlks.module.home.models.HomeMenuItemModel;
import com.evdarix.mlks.module.login.KSLoginFragment;
import com.evdarix.mlks.module.tutorial.TutorialsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The kiosk's only activity: a toolbar, the screen in the middle, the bottom bar and the drawer
 * built from the menu configuration. It routes the menu items (HomePresenter decides which), opens
 * the deep link it was started with, posts the app's start/stop events and forwards its lifecycle
 * to the trackers.
 */
public class KSRootActivity extends AppCompatActivity implements GeneratedComponentManagerHolder,
        HomeContract.View, HomeContract.Navigation, HomeContract.LegalRouter {
    /**
     * Tag for this activity's log lines.
     */
    public static final String TAG = "KSRootActivity";
    /**
     * A private preferences file that holds one flag. Once the flag is written it stays set, so
     * APP_FIRST_START is posted only until the app's data is cleared.
     */
    private static final String PREFS = "ks_root";
    private static final String FIRST_START_DONE = "first_start_done";

    /** The app's event subject; Kotlin callers read it as kSEvents or ksEvents. */
    public Subject<KSEvent> kSEvents;

    /**
     * Filled in by inject(), which the constructor's listener runs once the context is available,
     * during super.onCreate.
     */
    @Inject
    public KC mKC;

    /**
     * Volatile, so the instance published by the double-checked lock in componentManager() is seen
     * whole by any thread.
     */
    private volatile ActivityComponentManager componentManager;
    /**
     * Guards inject(), so a second call does not inject the fields again.
     */
    private boolean injectedRoot = false;
    /**
     * Set through setReaderActivityJustFinished and cleared in onStop, so it only holds until this
     * activity next stops.
     */
    private boolean readerActivityJustFinished = false;
    private HomePresenter presenter;
    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigation;
    private NavigationView navigationView;
    /**
     * The list last given to initBottomMenu. Each bottom menu item's id is its position in this
     * list, and the click listener looks the item up by that id.
     */
    private List<HomeMenuItemModel> bottomItems = new ArrayList<>();
    /**
     * Same scheme for the drawer: ids are positions in this list, and separators leave their
     * position unused.
     */
    private List<HomeMenuItemModel> drawerItems = new ArrayList<>();
    private final List<KSOnMarketingViewChangeListener> marketingListeners = new ArrayList<>();
    /** Emits when the activity is destroyed, completing its observers' events. */
    private final PublishSubject<Boolean> destroyed = PublishSubject.create();
    /**
     * Added to the KCContext at the end of onCreate and removed in onDestroy, so failed purchases
     * only show a dialog while this activity exists.
     */
    private final KSPurchaseListener purchaseListener = new KSPurchaseListener(this);

    public KSRootActivity() {
        // Injection runs from this listener, before any code after super.onCreate reads an
        // injected field.
        addOnContextAvailableListener(context -> inject());
    }

    // Hilt

    public void inject() {
        if (!injectedRoot) {
            // The flag is set before injecting, so a re-entrant call cannot inject twice.
            injectedRoot = true;
            ((KSRootActivity_GeneratedInjector) generatedComponent()).injectKSRootActivity(this);
        }
    }

    /**
     * Double-checked locking: the unsynchronised check keeps later calls lock-free, and the second
     * check inside the lock stops two threads from each building a manager.
     */
    public final ActivityComponentManager componentManager() {
        if (componentManager == null) {
            synchronized (this) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory, so view models requested from this activity go through Hilt.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    // Accessors

    public KSApplication getKSApplication() {
        // Throws ClassCastException unless the application class extends KSApplication.
        return (KSApplication) getApplication();
    }

    public KSConfiguration getAppConfiguration() {
        return getKSApplication().getAppConfiguration();
    }

    public KCContext getKCContext() {
        return getKSApplication().getKCContext();
    }

    public KC getKC() {
        return mKC;
    }

    public Subject<KSEvent> getKSEvents() {
        return kSEvents;
    }

    /**
     * Read from the container each time. The container is built in KSApplication.onCreate, which
     * runs before any activity is created.
     */
    private ITrackingManager trackingManager() {
        return getKSApplication().getDependencies().getTrackingManager();
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first: super.onCreate restores the fragments, whose onCreate may post an event.
        kSEvents = getKSApplication().mKSEvents;
        super.onCreate(savedInstanceState);
        // The subject belongs to the application and outlives this activity. takeUntil ends each
        // subscription when onDestroy emits, so a recreated activity does not stack new observers
        // on top of old ones that still hold the destroyed instance.
        kSEvents.takeUntil(destroyed).subscribe(new KSDebugObserver());
        kSEvents.takeUntil(destroyed).subscribe(new KSStatsObserver(this));
        kSEvents.takeUntil(destroyed).subscribe(new KSTutorialObserver(this));
        kSEvents.takeUntil(destroyed).subscribe(new KSWebAuthObserver(this));
        // The tracking manager receives the whole stream, typed as Object and not bounded by
        // destroyed. Its own onDestroy is called when the activity ends.
        trackingManager().onCreate(this, kSEvents.cast(Object.class));

        setContentView(R.layout.ks_root_activity);
        Toolbar toolbar = findViewById(R.id.ks_root_toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.ks_root_drawer);
        bottomNavigation = findViewById(R.id.ks_root_bottom_navigation);
        navigationView = findViewById(R.id.ks_root_navigation_view);
        // The toggle ties the drawer to the toolbar's navigation icon. syncState then draws that
        // icon for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.ks_home_drawer_open, R.string.ks_home_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        setToolbarLogo();
        // After Back, the toolbar shows the title of the screen under the popped one.
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                showTitleOf(getSupportFragmentManager().findFragmentById(R.id.ks_root_container)));

        KSConfiguration configuration = getAppConfiguration();
        presenter = new HomePresenter(this,
                new HomeMenuInteractor(configuration),
                new HomeUserInteractor(configuration, getApplicationContext(), getKCContext()),
                new HomeDebugInteractor(getKCContext()),
                this, this);
        // On a fresh start the presenter runs its full start. After a recreation the restored
        // fragments already fill the container, so only the menus are rebuilt, because their item
        // lists are plain fields and are not saved.
        if (savedInstanceState == null) {
            presenter.onViewCreated();
        } else {
            presenter.initMenus();
        }

        // On the first launch getBoolean returns its default of false, so firstStart is true. The
        // flag is written with apply, which saves in the background, and the event is posted
        // afterwards.
        boolean firstStart = !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(FIRST_START_DONE, false);
        if (firstStart) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(FIRST_START_DONE, true).apply();
            kSEvents.onNext(new KSEvent(KSEvent.Event.APP_FIRST_START, null));
        }
        // Handles the link this activity was started with. Later links arrive through onNewIntent.
        handleDeepLink(getIntent());
        getKCContext().addListener(purchaseListener);
    }

    @Override
    protected void onStart() {
        // The trackers listen before the screens started here post their events.
        trackingManager().onStart(this);
        super.onStart();
        // Posted after super.onStart, so the trackers and the screens started there are ready to
        // receive it.
        kSEvents.onNext(new KSEvent(KSEvent.Event.APP_START, null));
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: here the trackers and the presenter hear of the resume after the
        // framework, and in onPause they hear of the pause before it.
        super.onResume();
        trackingManager().onResume(this);
        presenter.onViewResumed();
    }

    @Override
    protected void onPause() {
        trackingManager().onPause(this);
        presenter.onViewPaused();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Posted before the trackers are told to stop, so they still handle it. This is the
        // reverse of the order in onStart.
        kSEvents.onNext(new KSEvent(KSEvent.Event.APP_STOP, null));
        trackingManager().onStop(this);
        readerActivityJustFinished = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Emitted first, so the four event observers unsubscribe before the trackers and the
        // presenter are torn down.
        destroyed.onNext(true);
        trackingManager().onDestroy(this);
        presenter.onViewDestroyed();
        getKCContext().removeListener(purchaseListener);
        super.onDestroy();
    }

    // The Google account step of a purchase (KCUpdateDeviceIdFromGoogleAccountOperation) asks for
    // GET_ACCOUNTS (4012), then shows the account picker (101): both answers go back to it.

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code goes only to the framework.
        if (requestCode == 4012) {
            KCUpdateDeviceIdFromGoogleAccountOperation.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // A null result is replaced by an empty Intent, so the operation always receives an
            // Intent.
            KCUpdateDeviceIdFromGoogleAccountOperation.onActivityResult(getKCContext(), requestCode, resultCode, data != null ? data : new Intent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the launch intent after the new one is
        // handled.
        setIntent(intent);
        trackingManager().onNewIntent(this, intent);
        handleDeepLink(intent);
    }

    private void handleDeepLink(Intent intent) {
        // A plain launcher start carries no data, so nothing is parsed.
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            DeepLinkingUtils.parseDeeplink(this, data.toString());
        }
    }

    public boolean isReaderActivityJustFinished() {
        return readerActivityJustFinished;
    }

    public void setReaderActivityJustFinished(boolean finished) {
        readerActivityJustFinished = finished;
    }

    // Fragments

    /** Replaces the whole back stack with this screen. */
    public void setRootFragment(Fragment fragment) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and it does so
        // synchronously, so the replace that follows is not undone by a pending pop. Example: a
        // stack of [A, B] becomes empty, then the new screen replaces what is in the container.
        // The root itself is not added to the back stack, so Back from it leaves the activity.
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.ks_root_container, fragment).commit();
        showTitleOf(fragment);
    }

    /** Shows this screen over the current one, which Back returns to. */
    public void pushFragment(Fragment fragment) {
        pushFragmentToBackStack(fragment);
    }

    public void pushFragmentToBackStack(Fragment fragment) {
        // Replace, not add: the screen below is torn down and rebuilt when Back pops this entry.
        // The entry is named after the fragment's class.
        getSupportFragmentManager().beginTransaction().replace(R.id.ks_root_container, fragment)
                .addToBackStack(fragment.getClass().getName()).commit();
        showTitleOf(fragment);
    }

    private void showTitleOf(Fragment fragment) {
        // A screen that does not implement KSModuleInterface, or that returns a null title, leaves
        // the current title in place.
        if (fragment instanceof KSModuleInterface) {
            String title = ((KSModuleInterface) fragment).getTitle(this);
            if (title != null) {
                setTitle(title);
            }
        }
    }

    public void setDefaultModuleAsRootFragment() {
        presenter.onDisplayHomeAsked();
    }

    // Menus (HomeContract.View)

    @Override
    public void initBottomMenu(List<HomeMenuItemModel> items) {
        bottomItems = items;
        Menu menu = bottomNavigation.getMenu();
        menu.clear();
        // Both the id and the order are the position. Example: [KIOSK, LIBRARY] gives ids 0 and 1,
        // which index bottomItems directly.
        for (int i = 0; i < items.size(); i++) {
            HomeMenuItemModel item = items.get(i);
            menu.add(Menu.NONE, i, i, item.getTitleResId()).setIcon(item.getIconResId());
        }
        // An empty configuration hides the bar completely.
        bottomNavigation.setVisibility(items.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        bottomNavigation.setOnItemSelectedListener(menuItem -> {
            HomeMenuItemModel item = bottomItems.get(menuItem.getItemId());
            presenter.onNavigationMenuClicked(item);
            // Returning false for an item that is not selectable keeps the previously checked item
            // highlighted, for example after an item that opens an external page.
            return item.isSelectable();
        });
    }

    @Override
    public void initDrawerMenu(List<HomeMenuItemModel> items) {
        drawerItems = items;
        Menu menu = navigationView.getMenu();
        menu.clear();
        // Separators are never added as items. Each one bumps the group number, so the items after
        // it fall into a new group, which NavigationView sets apart. Example: [KIOSK, SEPARATOR,
        // ABOUT] gives KIOSK id 0 in group 0 and ABOUT id 2 in group 1. Id 1 is never used, so ids
        // still index drawerItems.
        int group = 0;
        for (int i = 0; i < items.size(); i++) {
            HomeMenuItemModel item = items.get(i);
            if (item.getType() == KSMenuTypeItem.SEPARATOR) {
                group++;
                continue;
            }
            MenuItem menuItem = menu.add(group, i, i, item.getTitleResId());
            menuItem.setIcon(item.getIconResId());
        }
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            // The drawer is closed before routing, so the new screen is not hidden behind it.
            drawerLayout.closeDrawers();
            presenter.onNavigationMenuClicked(drawerItems.get(menuItem.getItemId()));
            // Returning false leaves no drawer item checked. Which screen is current is shown by
            // the bottom bar only.
            return false;
        });
    }

    @Override
    public void selectBottomMenuItem(int index) {
        // An index outside the bar is ignored, including the -1 returned by
        // getBottomMenuItemIndexOf.
        if (index >= 0 && index < bottomItems.size()) {
            bottomNavigation.getMenu().getItem(index).setChecked(true);
        }
    }

    /** The position in the bottom bar of the item with this one's type and index, or -1. */
    public int getBottomMenuItemIndexOf(KSMenuItem item) {
        for (int i = 0; i < bottomItems.size(); i++) {
            // Both the type and the configured order must match, so two entries of one type, such
            // as two URL items, are told apart.
            if (bottomItems.get(i).getType() == item.getType() && bottomItems.get(i).getIndex() == item.getIndex()) {
                return i;
            }
        }
        return -1;
    }

    public void onDisplayMenuAsked(KSMenuTypeItem type) {
        presenter.onNavigationMenuAsked(type);
    }

    public void onDisplayNewsAsked() {
        presenter.onDisplayNewsAsked();
    }

    public void onDisplayFeedAsked(String feedMid) {
        presenter.onDisplayFeedAsked(feedMid);
    }

    public void unlockNavigationDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** Shows the app's logo in the toolbar instead of a title. */
    public void setToolbarLogo() {
        // Without an action bar nothing changes. setTitle(null) clears the title text so only the
        // logo shows.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setLogo(getAppConfiguration().appLogoImage());
            setTitle(null);
        }
    }

    public void addOnMarketingViewChangeListener(KSOnMarketingViewChangeListener listener) {
        marketingListeners.add(listener);
    }

    public void removeOnMarketingViewChangeListener(KSOnMarketingViewChangeListener listener) {
        marketingListeners.remove(listener);
    }

    public void showMessage(String title, String message) {
        // A null listener on the button just closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMessage(int titleResId, int messageResId) {
        showMessage(getString(titleResId), getString(messageResId));
    }

    // Navigation: screens of later issues are routed here as they join the build.

    private void notAvailable(String screen) {
        Log.w(TAG, screen + ": screen not in this build");
    }

    private void show(boolean isOnBottomMenu, Fragment fragment) {
        // Bottom-bar screens become the root and clear the back stack. Any other screen is pushed,
        // so Back returns to the one below it.
        if (isOnBottomMenu) {
            setRootFragment(fragment);
        } else {
            pushFragmentToBackStack(fragment);
        }
    }

    @Override
    public void goToFeeds(boolean isOnBottomMenu) {
        show(isOnBottomMenu, new KSFeedPagerFragment());
    }

    @Override
    public void goToFeeds(boolean isOnBottomMenu, String selectedFeedMid) {
        show(isOnBottomMenu, KSFeedPagerFragment.Companion.newInstance(selectedFeedMid));
    }

    /** A stored article opens in the pager of its feed; any other in a page of its own. */
    public void goToArticle(boolean isOnBottomMenu, String articleMid) {
        // Looks the article up in the default Realm by mid and takes the first match. The result
        // is null when the article is not stored.
        KCFeedArticle article = Utils.getRealmInstance().where(KCFeedArticle.class).equalTo("mid", articleMid).findFirst();
        // An article the configuration opens as a web page is pushed by it (null).
        if (article != null && getAppConfiguration().rssOpenWebView(article, this) == null) {
            return;
        }
        // A stored article with no feed, or an article that is not stored, opens as a single page.
        show(isOnBottomMenu, article != null && article.getFeed() != null
                ? KSArticlePagerFragment.Companion.newInstance(article.getFeed().getMid(), articleMid)
                : ArticleFragment.Companion.newInstance(articleMid));
    }

    public void goToArticleWithLoading(boolean isOnBottomMenu, String articleMid) {
        show(isOnBottomMenu, ArticleLoaderFragment.Companion.newInstance(articleMid));
    }

    @Override
    public void goToLogin(boolean isOnBottomMenu) {
        // The screen is chosen at call time: the account screen when a member is signed in,
        // otherwise the login form.
        show(isOnBottomMenu, KCMember.getMainAuthenticatedMember() != null ? new KSMemberInfoFragment() : new KSLoginFragment());
    }

    /** After a sign-in or out, the login or account screen takes the place of the current screen. */
    public void replaceWithLogin() {
        // At the root nothing is popped, and the login screen becomes the new root. Otherwise the
        // top entry is popped and the login screen is pushed in its place. The pop is queued ahead
        // of the push's commit, so it runs first.
        boolean isRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (!isRoot) {
            getSupportFragmentManager().popBackStack();
        }
        goToLogin(isRoot);
    }

    @Override
    public void goToAbout(boolean isOnBottomMenu) { show(isOnBottomMenu, new KSAboutFragment()); }

    /**
     * Opens a separate activity, so isOnBottomMenu has no effect here.
     */
    @Override
    public void goToDebug(boolean isOnBottomMenu) { startActivity(new Intent(this, DebugActivity.class)); }

    @Override
    public void goToKiosk(boolean isOnBottomMenu) { show(isOnBottomMenu, new KSKioskFragment()); }

    @Override
    public void goToLibrary(boolean isOnBottomMenu) { show(isOnBottomMenu, new KSLibraryFragment()); }

    @Override
    public void goToNews(boolean isOnBottomMenu) { notAvailable("news"); }

    @Override
    public void goToOffers(boolean isOnBottomMenu) { show(isOnBottomMenu, new KSOffersFragment()); }

    @Override
    public void goToSettings(boolean isOnBottomMenu) { notAvailable("settings"); }

    @Override
    public void goToConsent(boolean isOnBottomMenu) { show(isOnBottomMenu, new GDPRSettingFragment()); }

    @Override
    public void goToTutorial(boolean isOnBottomMenu) { displayTutorial(); }

    /**
     * Always pushed, so Back returns to the screen the tutorial was opened from, wherever the
     * request came from.
     */
    public void displayTutorial() { pushFragmentToBackStack(new TutorialsFragment()); }

    @Override
    public void share(String text) {
        // The chooser has a null title, so the system shows its default one.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), null));
    }

    @Override
    public void openApp(boolean isOnBottomMenu, String packageName) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(launch != null ? launch
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    @Override
    public void openUrl(boolean isOnBottomMenu, String url) {
        // ACTION_VIEW leaves the choice of app for the URL to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openUrlInApp(boolean isOnBottomMenu, int titleResId, String url) {
        // The title is resolved to a string here, before the in-app web view is created.
        show(isOnBottomMenu, KSWebViewDialogFragment.newInstance(url, getString(titleResId)));
    }

    @Override
    public void openCustomFragment(boolean isOnBottomMenu, Fragment fragment) {
        show(isOnBottomMenu, fragment);
    }

    // HomeContract.LegalRouter: the legal pages are web pages of the configuration.

    @Override
    public void goToLegalNotice(boolean isOnBottomMenu) {
        // Each of the four legal pages opens its configured URL in the app, titled with its menu
        // label.
        openUrlInApp(isOnBottomMenu, R.string.home_menu_legal_notice, getAppConfiguration().getLegalConfiguration().legalNoticeUrl());
    }

    @Override
    public void goToPrivacyPolicy(boolean isOnBottomMenu) {
        openUrlInApp(isOnBottomMenu, R.string.home_menu_privacy_policy, getAppConfiguration().getLegalConfiguration().privacyPolicyUrl());
    }

    @Override
    public void goToTermsOfSale(boolean isOnBottomMenu) {
        openUrlInApp(isOnBottomMenu, R.string.home_menu_terms_of_sale, getAppConfiguration().getLegalConfiguration().termsOfSaleUrl());
    }

    @Override
    public void goToTermsOfUse(boolean isOnBottomMenu) {
        openUrlInApp(isOnBottomMenu, R.string.home_menu_terms_of_use, getAppConfiguration().getLegalConfiguration().termsOfUseUrl());
    }
}
