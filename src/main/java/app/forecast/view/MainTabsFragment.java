/*
 * Hosts a five-tab pager of weather screens and drives the location and notification permission
 * flow for them. onViewCreated builds TabsAdapter, binds it to the pager and TabLayout, then
 * selects the initial tab or the one restored from savedState. TabsAdapter records live page
 * fragments and, when the visible page changes, calls onReset and onReady on them and updates the
 * title in the activity-scoped MainViewModel. onResume shows one-time notices remembered in
 * preferences and starts location requests, whose results return through
 * onRequestPermissionsResult and may chain into requestBackgroundLocation; onPause stops location
 * updates. View lookups go through viewCache, which is emptied when the view is destroyed.
 */
package app.forecast.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.google.android.material.tabs.TabLayout;

import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.activity.DrawerActivity;
import cz.sysazo.chmu.basic.activity.NewsActivity;
import cz.sysazo.chmu.view.NoSwipeViewPager;

import app.resources.ViewIds;
import app.location.BaseFragment;
import app.data.prefs.LocalityPrefs;
import app.viewmodel.MainViewModel;

import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;

import mu.KLogger;
import mu.KotlinLogging;

import permissions.dispatcher.PermissionUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class MainTabsFragment extends BaseFragment {

    private static final String ARG_INITIAL_TAB_INDEX = "initial_tab_index";
    private static final String ARG_LOCALITY_ID = "locality_id";

    private static final String STATE_SELECTED_TAB_INDEX = "saved_selected_tab_index";
    private static final String STATE_SAVED_STATE = "saved_state";

    public final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());

    /**
     * Scoped to the activity's store and factory through the two lambdas, so this fragment gets
     * the same MainViewModel instance as the activity and any other fragment using that store; it
     * is created on the first getValue.
     */
    public final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MainViewModel.class),
            new ActivityViewModelStore(this), new ActivityViewModelFactory(this));

    /**
     * Tab selection captured in onDestroyView; onViewCreated applies it when the view is rebuilt
     * and then clears it, and onSaveInstanceState writes it out in place of a fresh capture while
     * it is set.
     */
    public Bundle savedState;

    public LocalityPrefs preferences;

    public TabsAdapter fragmentAdapter;
    /**
     * Set only when the arguments contain ARG_LOCALITY_ID; TabsAdapter passes it on to
     * TodayFragment when non-null.
     */
    public Integer localityId;

    /**
     * Set when the user refuses the location permission, so later resumes don't ask again.
     */
    public boolean locationDenied;

    /**
     * Keyed by view id and holds views of the current hierarchy only, which is why onDestroyView
     * and clearViewCache empty it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public final MainViewModel getViewModel() {
        return (MainViewModel) viewModel.getValue();
    }

    // Looks up a view of the fragment's layout, caching the result
    public View findCachedViewById(int id) {
        Map<Integer, View> cache = viewCache;
        View view = cache.get(id);
        if (view == null) {
            View root = getView();
            // Before onCreateView or after the view is destroyed there is nothing to search, so
            // the result is null and nothing is cached.
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            // Misses are not stored, so a later call searches again.
            if (view == null) {
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Code 0 comes from the notification request in onResume; the result is checked but
            // leads to no further step here.
            case 0:
                PermissionUtils.verifyPermissions(grantResults);
                break;

            case 1:
                // Foreground location granted, so the flow continues with the background step,
                // which depends on the Android version.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    requestBackgroundLocation();
                } else {
                    logger.debug(LocationDeniedMessage.INSTANCE);
                    // Not saved anywhere, so it lasts for this fragment instance only; while set,
                    // onResume skips requestLocation.
                    locationDenied = true;
                    getViewModel().setDefaultLocality(true, false);
                }
                break;

            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    getViewModel().getLocationProvider().requestLocationNeeded();
                } else {
                    logger.debug(BackgroundLocationDeniedMessage.INSTANCE);
                    // A refused background grant still allows location requests while fine or
                    // coarse foreground location is held; only with neither granted does the
                    // default locality apply.
                    if (!PermissionUtils.hasSelfPermissions(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !PermissionUtils.hasSelfPermissions(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        getViewModel().setDefaultLocality(true, false);
                    } else {
                        getViewModel().getLocationProvider().requestLocationNeeded();
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void requestBackgroundLocation() {
        // On Android 10 the background request goes out straight away, without the notice dialog.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            PermissionRequests.requestBackgroundLocation(this);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Context context = getContext();

            if (!PermissionUtils.hasSelfPermissions(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // The flag is written before the dialog shows, so dismissing it without OK still
                // counts as shown and later calls go straight to requestLocationNeeded; a null
                // context also takes that branch.
                if (!preferences.prefs.getBoolean("background_location_settings_alert_shown", false) &&
                        context != null
                ) {
                    preferences.prefs.edit().putBoolean("background_location_settings_alert_shown", true).apply();

                    AlertDialog.Builder alert = new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.background_locality_permission_info)
                            .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                    PermissionRequests.requestBackgroundLocation(this));
                    alert.show();
                } else {
                    getViewModel().getLocationProvider().requestLocationNeeded();
                }

            } else {
                getViewModel().getLocationProvider().requestLocationNeeded();
            }
        } else {
            // We're running up to Android 9
            getViewModel().getLocationProvider().requestLocationNeeded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadingState carries a Boolean; true while the Today or week forecast tab is current
        // sets the locations title and opens the locations screen. Other tabs, false and null are
        // ignored.
        getViewModel().loadingState.observe(this, locationChanged -> {
            Fragment fragment = fragmentAdapter.currentFragment;
            boolean shouldStart = fragment instanceof TodayFragment || fragment instanceof ForecastWeekFragment;

            if (shouldStart && Boolean.TRUE.equals(locationChanged)) {
                Context context = getContext();
                if (context != null) {
                    getViewModel().setTitle(getString(R.string.nav_location));
                    DrawerActivity.openLocations(context);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getView();
        // Reuses the fragment's current view if getView still has one; otherwise inflates
        // fragment_main without attaching it to the container.
        return view == null ? inflater.inflate(R.layout.fragment_main, container, false) : view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Captured before the cache is cleared, so the TabLayout can still be found through
        // viewCache. Example: the user is on tab 2, leaves for another screen and returns;
        // onViewCreated then gets a null savedInstanceState, but savedState still holds index 2.
        savedState = createSavedState();
        viewCache.clear();
    }

    public final Bundle createSavedState() {
        Bundle bundle = new Bundle();

        TabLayout tabLayout = (TabLayout) findCachedViewById(ViewIds.tab_layout);
        // Without a TabLayout the bundle stays empty, and the restore in onViewCreated falls back
        // to initialTabIndex.
        if (tabLayout != null) {
            bundle.putInt(STATE_SELECTED_TAB_INDEX, tabLayout.getSelectedTabPosition());
        }

        return bundle;
    }

    public final boolean selectTab(int tabIndex) {
        return selectTab(tabIndex, null);
    }

    /**
     * Returns true when it switched tabs, or when it delivered an orp_id bundle to the already
     * shown tab 4; picking the current tab otherwise, or an index with no tab, returns false.
     */
    public final boolean selectTab(int tabIndex, Bundle fragmentBundle) {
        TabLayout tabLayout = (TabLayout) findCachedViewById(ViewIds.tab_layout);
        if (tabIndex != tabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab != null) {
                tab.select();

                NoSwipeViewPager viewPager = (NoSwipeViewPager) findCachedViewById(ViewIds.viewPager);
                // Passing false for smoothScroll jumps straight to the page without animation.
                viewPager.setCurrentItem(tabIndex, false);

                if (fragmentBundle != null) {
                    Fragment fragment = fragmentAdapter.fragments.get(tabIndex);
                    // The page may not exist yet; instantiateItem creates or reattaches it and
                    // also records it in fragments, so the bundle can be delivered at once.
                    if (fragment == null) {
                        fragment = (Fragment) fragmentAdapter.instantiateItem(
                                (NoSwipeViewPager) findCachedViewById(ViewIds.viewPager), tabIndex);
                    }

                    // Only pages implementing BundleCallback receive the bundle; others ignore it.
                    if (fragment instanceof BundleCallback) {
                        ((BundleCallback) fragment).onBundleReady(fragmentBundle);
                    }
                }

                return true;
            }
        } else if (tabIndex == 4 && fragmentBundle != null && fragmentBundle.getString("orp_id") != null) { // in case fragment WarningsFragment is shown
            Fragment fragment = fragmentAdapter.fragments.get(tabIndex);

            if (fragment instanceof BundleCallback) {
                ((BundleCallback) fragment).onBundleReady(fragmentBundle);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Prefers the bundle captured when the view was destroyed, since by then the cache is
        // empty and getView is null, so a fresh capture would hold no tab index.
        outState.putBundle(STATE_SAVED_STATE, savedState == null ? createSavedState() : savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) {
            return;
        }

        showNewRadarInfo(context);

        // On Android 13 and later a notice about notifications shows once, as the flag is stored
        // before showing; OK then requests the permission with code 0, but only if it is not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !preferences.prefs.getBoolean("notification_permission_info_alert_shown", false)) {
            preferences.prefs.edit().putBoolean("notification_permission_info_alert_shown", true).apply();

            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.notification_permission_text)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (!PermissionUtils.hasSelfPermissions(requireActivity(), PermissionRequests.NOTIFICATION_PERMISSIONS)) {
                            requestPermissions(PermissionRequests.NOTIFICATION_PERMISSIONS, 0);
                        }
                    });
            alert.show();
        }

        // The first resume shows the location notice and sets the flag. Every later resume
        // requests location directly, unless the user has refused it.
        if (preferences.prefs.getBoolean("background_location_info_alert_shown", false)) {
            // locationDenied starts false in each new fragment instance, so after recreation the
            // location request is made again.
            if (!locationDenied) {
                PermissionRequests.requestLocation(this);
            }
            showNewRadarInfo(context);
        } else {
            preferences.prefs.edit().putBoolean("background_location_info_alert_shown", true).apply();

            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.background_locality_info_app)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            PermissionRequests.requestLocation(this));
            alert.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the location requests started from onResume, so updates run only while the
        // fragment is resumed.
        getViewModel().getLocationProvider().stopLocationUpdates();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created here because onViewCreated runs before onResume, which reads these preferences.
        preferences = new LocalityPrefs(view.getContext());

        // getInt returns 0 when the key is absent, so the Today tab is the default.
        int initialTabIndex = getArguments() != null ? getArguments().getInt(ARG_INITIAL_TAB_INDEX) : 0;
        if (getArguments() != null && getArguments().containsKey(ARG_LOCALITY_ID)) {
            localityId = getArguments() != null ? Integer.valueOf(getArguments().getInt(ARG_LOCALITY_ID)) : null;
        }

        fragmentAdapter = new TabsAdapter(getChildFragmentManager());

        NoSwipeViewPager viewPager = (NoSwipeViewPager) findCachedViewById(ViewIds.viewPager);
        // With 5 pages the limit is 4, so the fragments of all tabs stay created while the user
        // switches between them.
        viewPager.setOffscreenPageLimit(fragmentAdapter.getCount() - 1);
        viewPager.setAdapter(fragmentAdapter);

        TabLayout tabLayout = (TabLayout) findCachedViewById(ViewIds.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Adjust tabs
        tabLayout.getTabAt(0).setText(R.string.bottom_nav_today).setIcon(R.drawable.ic_thermometer);
        tabLayout.getTabAt(1).setText(R.string.bottom_nav_forecast).setIcon(R.drawable.ic_binoculars);
        tabLayout.getTabAt(2).setText(R.string.bottom_nav_radar).setIcon(R.drawable.ic_radar);
        tabLayout.getTabAt(3).setText(R.string.bottom_nav_falls).setIcon(R.drawable.ic_drops);
        tabLayout.getTabAt(4).setText(R.string.bottom_nav_warnings).setIcon(R.drawable.ic_warning);

        // A fresh start selects the requested tab; after recreation the stored bundle replaces
        // savedState and is applied below.
        if (savedInstanceState == null) {
            selectTab(initialTabIndex);
        } else {
            savedState = savedInstanceState.getBundle(STATE_SAVED_STATE);
        }

        // Restore state after window is recreated.
        Bundle state = savedState;
        if (state != null) {
            // Example: a saved index 3 selects the precipitation forecast tab; an empty bundle
            // falls back to initialTabIndex.
            selectTab(state.getInt(STATE_SELECTED_TAB_INDEX, initialTabIndex));
        }
        // Cleared so a later view creation does not apply an old selection again.
        savedState = null;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Never consumes a menu item, so it passes on to other handlers.
        return false;
    }

    public final void showNewRadarInfo(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Present info on new radar
        if (!defaultPreferences.getBoolean("new_radar_info_shown", false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("new_radar_info_shown", true).apply();

            startActivity(
                    new Intent(context, NewsActivity.class)
            );
        }
    }

    /**
     * Maps the five tab positions to new page fragments, records instantiated ones in fragments
     * for selectTab, and keeps the visible one in currentFragment for the observer set up in
     * onCreate.
     */
    public final class TabsAdapter extends FragmentPagerAdapter {

        public Fragment currentFragment;
        public final SparseArray<Fragment> fragments = new SparseArray<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at five; the tab setup and offscreen limit in onViewCreated depend on this
            // count.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new ForecastWeekFragment();
                case 2:
                    return new PrecipitationRadarFragment();
                case 3:
                    return new PrecipitationForecastFragment();
                case 4:
                    return new WarningsFragment();
                // Position 0, and any position outside 1 to 4, gives TodayFragment, which gets the
                // locality id, when one was passed, under the same ARG_LOCALITY_ID key.
                default: {
                    Integer localityId = MainTabsFragment.this.localityId;
                    TodayFragment todayFragment = new TodayFragment();
                    Bundle args = new Bundle();

                    if (localityId != null) {
                        args.putInt(ARG_LOCALITY_ID, localityId);
                    }

                    todayFragment.setArguments(args);

                    return todayFragment;
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // Kept in step with the pager so fragments holds only pages that currently exist.
            fragments.remove(position);
            super.destroyItem(container, position, obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object obj) {
            // The pager calls this on every layout pass; the equality check makes onReset and
            // onReady run only when the visible page changes. Each page fragment must implement
            // ForecastCallback, or the casts throw ClassCastException.
            if (!Objects.equals(currentFragment, obj)) {
                if (currentFragment != null) {
                    ((ForecastCallback) currentFragment).onReset();
                }

                currentFragment = (Fragment) obj;
                ((ForecastCallback) currentFragment).onReady();

                MainViewModel viewModel = MainTabsFragment.this.getViewModel();
                // The Today and week forecast tabs show the locality title through refreshTitle;
                // the other three set a fixed section title.
                switch (position) {
                    case 0:
                    case 1:
                        viewModel.showTitle = true;
                        viewModel.refreshTitle();
                        break;

                    case 2:
                        viewModel.setTitle(
                                MainTabsFragment.this.getString(R.string.nav_fall_radar));
                        break;
                    case 3:
                        viewModel.setTitle(
                                MainTabsFragment.this.getString(R.string.nav_fall_forecast));
                        break;

                    case 4:
                        viewModel.setTitle(MainTabsFragment.this.getString(R.string.nav_warnings));
                        break;

                    default:
                        break;
                }
            }

            // Runs after the callbacks, so the base class then updates the menu visibility and
            // visible state of the new primary fragment.
            super.setPrimaryItem(container, position, obj);
        }
    }
}
