/*
 * Shows one pager page per locality, each a TodayPageFragment, and keeps it in step with an
 * activity-wide MainViewModel. The model's locality list feeds the adapter. Its selected index
 * moves the pager, and its refresh flag reloads the shown page. Page changes write the index back
 * and refresh the title. The parent calls onReady and onReset to mark this tab as shown, and that
 * flag gates index writes, rotation handling and refreshes. The first page comes from a saved
 * position or a "locality_id" argument, applied when a locality list arrives. onActivityCreated
 * must run before any callback that reads mainViewModel or the pager.
 */
package app.forecast.view;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import app.resources.ViewIds;
import app.viewmodel.MainViewModel;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DetailActivity;
import cz.sysazo.chmu.basic.activity.DrawerActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.widget.ForecastWidgetProvider;
import cz.sysazo.chmu.view.ViewPagerIndicator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TodayFragment extends VisibilityAwareFragment {
    /**
     * Created in onActivityCreated and enabled only while the tab is ready and resumed. It is set
     * to null for good once the device reports it cannot detect orientation.
     */
    public OrientationEventListener orientationListener;
    public MainViewModel mainViewModel;
    public LocalityPagerAdapter viewPagerAdapter;
    /**
     * Maps view ids to views found under getView(). Entries stay valid only for one view
     * hierarchy, so it is emptied in onDestroyView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Taken from the "locality_id" argument on a fresh start. It is used up by the first locality
     * update, which also drops savedTabPosition.
     */
    public Integer pendingLocalityId;
    /**
     * Restored by onCreate from "saved_tab_position", then applied and cleared by the first
     * locality update that does not hold a pending id.
     */
    public Integer savedTabPosition;
    /**
     * Becomes true after a portrait reading and is consumed by the next landscape reading while
     * resumed.
     */
    public boolean rotationPending;

    public final class LocalityPagerAdapter extends FragmentPagerAdapter {
        public TodayPageFragment currentFragment;
        public List<LocalityItem> localities;

        public LocalityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reports zero pages until the first locality list has been delivered.
         */
        @Override public int getCount() {
            List<LocalityItem> list = this.localities;
            return list != null ? list.size() : 0;
        }

        /**
         * ViewPager calls this many times for the same page. Only a change of object resets the
         * old page and readies the new one, so each page gets one onReady per selection.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object obj) {
            Intrinsics.checkNotNullParameter(obj, "obj");
            if (!Intrinsics.areEqual(this.currentFragment, obj)) {
                AutoRefreshFragment previousPage = this.currentFragment;
                if (previousPage != null) {
                    // The old page is reset before the new one becomes current, so at most one
                    // page acts as active.
                    previousPage.onReset();
                }
                // This cast holds because getItem() only ever creates TodayPageFragment pages.
                TodayPageFragment page = (TodayPageFragment) obj;
                this.currentFragment = page;
                // The model's index (and title) follows first, so the page saves its own locality
                TodayFragment.this.updateSelectedPage(position);
                page.onReady();
            }
            // The base class must still run so it can mark the new child fragment as primary.
            super.setPrimaryItem(container, position, obj);
        }

        /**
         * Each page gets its locality under the "locality" key. With no list yet, a null locality
         * is stored.
         */
        @Override public Fragment getItem(int position) {
            List<LocalityItem> list = this.localities;
            LocalityItem locality = list != null ? list.get(position) : null;
            TodayPageFragment fragment = new TodayPageFragment();
            Bundle args = new Bundle();
            args.putParcelable("locality", locality);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * FragmentPagerAdapter reuses an attached page by this id, so a locality with id 42 keeps
         * its page when the list changes. A missing locality or id maps to 0.
         */
        @Override public long getItemId(int position) {
            Integer id;
            List<LocalityItem> list = this.localities;
            LocalityItem locality = list != null ? list.get(position) : null;
            if (locality == null || (id = locality.id) == null) {
                return 0L;
            }
            return id.intValue();
        }
    }

    @Override public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "9");
        }
    }

    /**
     * A miss falls back to a lookup under the current root view. A null result is not cached, so a
     * call made before the view exists can succeed later.
     */
    public View findCachedView(int id) {
        View cached = this.viewCache.get(Integer.valueOf(id));
        if (cached == null) {
            View found;
            View root = getView();
            if (root == null || (found = root.findViewById(id)) == null) {
                return null;
            }
            cached = found;
            this.viewCache.put(Integer.valueOf(id), cached);
        }
        return cached;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getContext();
        // Opens the detail screen when the device is turned from portrait to landscape.
        this.orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override public void onOrientationChanged(int orientation) {
                // The listener arms at 0 to 45 or 315 to 359 degrees and fires at 80 to 100 or 250
                // to 290 degrees. For example, a reading of 10 arms it and a later 90 opens the
                // meteogram and disarms it. A reading of 60, or -1 when the device lies flat,
                // matches neither range.
                if (!TodayFragment.this.rotationPending && ((orientation >= 0 && orientation < 46) || (315 <= orientation && orientation < 360))) {
                    TodayFragment.this.rotationPending = true;
                } else if (TodayFragment.this.rotationPending && ((80 <= orientation && orientation < 101) || (250 <= orientation && orientation < 291))
                        && TodayFragment.this.isResumed()) {
                    TodayFragment.this.rotationPending = false;
                    Context detailContext = TodayFragment.this.getContext();
                    if (detailContext != null) {
                        DetailActivity.startMeteogram(detailContext);
                    }
                }
            }
        };
        // The model is scoped to the activity, so its index, title and lists are shared with the
        // activity's other screens.
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        this.mainViewModel = viewModel;
        if (viewModel != null) {
            // The observers use the view lifecycle owner. onDestroyView removes observers from the
            // localities and selected-index data.
            viewModel.getLocalitiesData().observe(getViewLifecycleOwner(), localities -> onLocalitiesChanged(localities));
            MainViewModel sameViewModel = this.mainViewModel;
            if (sameViewModel != null) {
                sameViewModel.getSelectedIndexData().observe(getViewLifecycleOwner(), index -> onPageRequested(index));
                // A toolbar click asks the shown page to load again.
                sameViewModel.getRefreshRequested().observe(getViewLifecycleOwner(), requested -> onRefreshRequested(requested));
                // The child fragment manager makes the pages children of this fragment.
                this.viewPagerAdapter = new LocalityPagerAdapter(getChildFragmentManager());
                ((ViewPager) findCachedView(ViewIds.pager)).setAdapter(this.viewPagerAdapter);
                ((ViewPager) findCachedView(ViewIds.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    // A swipe updates the indicator and, while the tab is ready, the model index
                    // and title.
                    @Override public void onPageSelected(int position) {
                        TodayFragment.this.updateSelectedPage(position);
                    }

                    @Override public void onPageScrollStateChanged(int state) {
                    }
                });
                ((ViewPagerIndicator) findCachedView(ViewIds.pager_indicator)).setAdapter(this.viewPagerAdapter);
                ((ViewPagerIndicator) findCachedView(ViewIds.pager_indicator)).selectPage(0);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
        throw null;
    }

    /**
     * On each new list the adapter gets the data first and the indicator is marked with the
     * current locality's index. Then one source picks the page: the pending argument id, or else
     * the saved position, or else the indicator simply follows the pager.
     */
    public final void onLocalitiesChanged(List<LocalityItem> list) {
        Intrinsics.checkNotNullExpressionValue(list, "list");
        LocalityPagerAdapter adapter = this.viewPagerAdapter;
        if (adapter != null) {
            adapter.localities = list;
            adapter.notifyDataSetChanged();
            ((ViewPagerIndicator) findCachedView(ViewIds.pager_indicator)).setCurrentLocalityIndex(findCurrentLocalityIndex(list));
            // This is a linear search by id. With ids [3, 7, 9] and a pending id of 7, the index
            // is 1. With a pending id of 5, the code falls back to the current locality's index.
            if (this.pendingLocalityId != null) {
                Iterator<LocalityItem> it = list.iterator();
                int index = 0;
                while (true) {
                    if (!it.hasNext()) {
                        index = -1;
                        break;
                    } else if (Intrinsics.areEqual(it.next().id, this.pendingLocalityId)) {
                        break;
                    } else {
                        index++;
                    }
                }
                if (index == -1) {
                    index = findCurrentLocalityIndex(list);
                }
                ((ViewPager) findCachedView(ViewIds.pager)).setCurrentItem(index, false);
                // Both are cleared, so later list updates keep the page the user is on and the
                // argument wins over a saved position.
                this.pendingLocalityId = null;
                this.savedTabPosition = null;
            }
            Integer savedPosition = this.savedTabPosition;
            Unit handled = null;
            if (savedPosition != null) {
                int position = savedPosition.intValue();
                // setCurrentItem to the page already shown fires no onPageSelected, so the
                // indicator and model are updated directly in that case.
                if (((ViewPager) findCachedView(ViewIds.pager)).getCurrentItem() != position) {
                    ((ViewPager) findCachedView(ViewIds.pager)).setCurrentItem(position);
                } else {
                    updateSelectedPage(position);
                }
                this.savedTabPosition = null;
                handled = Unit.INSTANCE;
            }
            // With no saved position, only the indicator is brought back in line with the pager.
            if (handled == null) {
                ((ViewPagerIndicator) findCachedView(ViewIds.pager_indicator)).selectPage(((ViewPager) findCachedView(ViewIds.pager)).getCurrentItem());
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewPagerAdapter");
        throw null;
    }

    /**
     * Returns the first item that is the current locality, or -1 when none is. For example, the
     * flags [false, true, true] give 1.
     */
    public final int findCurrentLocalityIndex(List<LocalityItem> list) {
        Iterator<LocalityItem> it = list.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            } else if (it.next().isCurrentLocality()) {
                break;
            } else {
                index++;
            }
        }
        return index;
    }

    public final void onPageRequested(Integer index) {
        // A null index is ignored, and so is a pager that has no view yet. Moving to the page
        // already shown triggers no selection callback.
        if (index != null) {
            int position = index.intValue();
            ViewPager viewPager = (ViewPager) findCachedView(ViewIds.pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * A toolbar click loads the shown page again. It is ignored while this tab is not the ready
     * one or before a page is shown.
     */
    public final void onRefreshRequested(Boolean requested) {
        if (Boolean.TRUE.equals(requested) && this.resumed && this.viewPagerAdapter != null) {
            TodayPageFragment page = this.viewPagerAdapter.currentFragment;
            if (page != null) {
                page.reload();
            }
        }
    }

    /**
     * A saved position takes precedence, and the locality argument is read only when no position
     * was saved.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        boolean hasKey = true;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState == null || !savedInstanceState.containsKey("saved_tab_position")) {
            hasKey = false;
        }
        if (hasKey) {
            this.savedTabPosition = Integer.valueOf(savedInstanceState.getInt("saved_tab_position"));
            return;
        }
        Bundle args = getArguments();
        hasKey = args != null && args.containsKey("locality_id");
        if (hasKey) {
            this.pendingLocalityId = args != null ? Integer.valueOf(args.getInt("locality_id")) : null;
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(cz.sysazo.chmu.basic.R.menu.locality_manager_menu, menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_today, container, false);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        MainViewModel viewModel = this.mainViewModel;
        if (viewModel != null) {
            // The view cache is emptied only after both removals, so the next view's lookups start
            // fresh.
            viewModel.getLocalitiesData().removeObservers(this);
            MainViewModel sameViewModel = this.mainViewModel;
            if (sameViewModel != null) {
                sameViewModel.getSelectedIndexData().removeObservers(this);
                clearViewCache();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
        throw null;
    }

    /**
     * Any item other than the locality manager goes to the base class. The manager item sets the
     * title before opening the locations screen, and it is consumed even when there is no context.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != cz.sysazo.chmu.basic.R.id.menu_locality_manager) {
            return super.onOptionsItemSelected(item);
        }
        Context context = getContext();
        if (context != null) {
            MainViewModel viewModel = this.mainViewModel;
            if (viewModel != null) {
                viewModel.setTitle(getString(cz.sysazo.chmu.basic.R.string.nav_location));
                DrawerActivity.openLocations(context);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
                throw null;
            }
        }
        return true;
    }

    /**
     * The sensor is turned off whenever the fragment leaves the foreground. onResume turns it back
     * on only for a ready tab.
     */
    @Override public void onPause() {
        super.onPause();
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
    }

    /**
     * Marks the tab ready and turns on rotation handling, or drops the listener if orientation
     * cannot be detected. It then lines the pager up with the model, refreshes the shown page and
     * logs the screen.
     */
    @Override public void onReady() {
        this.resumed = true;
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            if (listener.canDetectOrientation()) {
                listener.enable();
            } else {
                this.orientationListener = null;
            }
        }
        if (this.viewPagerAdapter != null) {
            // updateSelectedPage does not write the index while the tab is not ready, so the pager
            // and the model's index can differ when the tab comes back.
            if (((ViewPager) findCachedView(ViewIds.pager)).getCurrentItem() != this.mainViewModel.selectedIndex) {
                ((ViewPager) findCachedView(ViewIds.pager)).setCurrentItem(this.mainViewModel.selectedIndex);
            }
            LocalityPagerAdapter adapter = this.viewPagerAdapter;
            if (adapter != null) {
                TodayPageFragment page = adapter.currentFragment;
                // No page is refreshed until the adapter has reported a primary page.
                if (page != null) {
                    page.refresh();
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("viewPagerAdapter");
                throw null;
            }
        }
        logScreenView("Today");
    }

    /**
     * A hidden tab ignores rotation, refresh requests and index writes until onReady runs again.
     */
    @Override public void onReset() {
        this.resumed = false;
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // A resume only counts as a screen view when the tab is the ready one.
        if (this.resumed) {
            OrientationEventListener listener = this.orientationListener;
            if (listener != null) {
                if (listener.canDetectOrientation()) {
                    listener.enable();
                } else {
                    this.orientationListener = null;
                }
            }
            logScreenView("Today");
        }
    }

    /**
     * The indicator always follows the position. The model changes only when the tab is ready and
     * the index differs. For example, a model index of 2 with position 3 stores 3 and refreshes
     * the title, and position 2 changes nothing in the model.
     */
    public final void updateSelectedPage(int position) {
        ((ViewPagerIndicator) findCachedView(ViewIds.pager_indicator)).selectPage(position);
        MainViewModel viewModel = this.mainViewModel;
        if (viewModel != null) {
            if (viewModel.selectedIndex != position && this.resumed) {
                if (viewModel != null) {
                    viewModel.selectedIndex = position;
                    viewModel.refreshTitle();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
                throw null;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
        throw null;
    }

    /**
     * The position is saved only while the view exists. onCreate restores it as savedTabPosition.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        ViewPager viewPager = (ViewPager) findCachedView(ViewIds.pager);
        if (viewPager != null) {
            outState.putInt("saved_tab_position", viewPager.getCurrentItem());
        }
    }

    @Override public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // The broadcast goes out only when at least one widget exists. The explicit class
            // sends it to the widget provider alone.
            int[] widgetIds = ForecastWidgetProvider.Companion.getWidgetIds(context);
            if (widgetIds.length != 0) {
                Intent intent = new Intent("cz.sysazo.chmu.action_restart_widget_scheduler");
                intent.setClass(context, ForecastWidgetProvider.class);
                context.sendBroadcast(intent);
            }
        }
    }

    @Override public void clearViewCache() {
        this.viewCache.clear();
    }
}
