/*
 * Shows a swipeable pager with one ForecastWeekPageFragment per locality and keeps it in step with
 * a MainViewModel shared across the activity. onActivityCreated gets the view model, observes the
 * locality list and requested tab index, and attaches one adapter to both pager and indicator;
 * every page change ends in selectTab. onReady, called through VisibilityAwareFragment, marks the
 * fragment as resumed, moves the pager to the view model's index and refreshes the shown page. A
 * tab position saved with the instance state waits in pendingTabPosition until the first locality
 * list arrives.
 */
package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.resources.ViewIds;
import app.viewmodel.MainViewModel;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DrawerActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.view.ViewPagerIndicator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ForecastWeekFragment extends VisibilityAwareFragment {

    /**
     * Maps resource ids to views of the current hierarchy; emptied in onDestroyView and
     * clearViewCache.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Null until onActivityCreated; selectTab, onReady, onDestroyView and the menu handler read it
     * without a null check.
     */
    public MainViewModel mainViewModel;

    /**
     * Null until onActivityCreated, which is why onReady checks it before touching the pager.
     */
    public ViewPagerAdapter viewPagerAdapter;
    /**
     * Set in onCreate from saved state and cleared on the first locality update, because the pager
     * has no pages to move to before the list exists.
     */
    public Integer pendingTabPosition;

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "13");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every fragment asking the same provider shares this
        // MainViewModel; observers follow the view lifecycle and stop with the view.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        mainViewModel.getLocalitiesData().observe(getViewLifecycleOwner(), list -> onLocalitiesChanged(list));
        mainViewModel.getSelectedIndexData().observe(getViewLifecycleOwner(), index -> onTabRequested(index));

        // Pages are nested in this fragment, so they are managed by the child fragment manager.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        ((ViewPager) findCachedViewById(ViewIds.pager)).setAdapter(viewPagerAdapter);

        ((ViewPager) findCachedViewById(ViewIds.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Both swipes and setCurrentItem calls end up here.
                selectTab(position);
            }
        });

        ((ViewPagerIndicator) findCachedViewById(ViewIds.pager_indicator)).setAdapter(viewPagerAdapter);
        ((ViewPagerIndicator) findCachedViewById(ViewIds.pager_indicator)).selectPosition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The key is only read when present, so a missing key leaves pendingTabPosition null
        // instead of getInt's default 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_TAB_POSITION)) {
            pendingTabPosition = savedInstanceState.getInt(SAVED_TAB_POSITION);
        }
    }

    /**
     * The indicator always follows the index, but the shared index and title change only once
     * onReady has set resumed and the index really differs, so page moves before the fragment is
     * ready leave the view model alone.
     */
    public final void selectTab(int index) {
        ((ViewPagerIndicator) findCachedViewById(ViewIds.pager_indicator)).selectPosition(index);

        if (mainViewModel.selectedIndex != index && resumed) {
            mainViewModel.selectedIndex = index;
            mainViewModel.refreshTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(cz.sysazo.chmu.basic.R.menu.locality_manager_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_forecast_week, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainViewModel.getLocalitiesData().removeObservers(this);
        mainViewModel.getSelectedIndexData().removeObservers(this);
        viewCache.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == cz.sysazo.chmu.basic.R.id.menu_locality_manager) {
            Context context = getContext();
            if (context != null) {
                // The title is set before the locations screen opens.
                mainViewModel.setTitle(getString(cz.sysazo.chmu.basic.R.string.nav_location));
                DrawerActivity.openLocations(context);
            }
            // The item counts as handled even when there is no context.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onReady() {
        // Set first so page changes caused below can update the view model in selectTab.
        resumed = true;

        if (viewPagerAdapter != null) {
            int current = ((ViewPager) findCachedViewById(ViewIds.pager)).getCurrentItem();

            // With selectedIndex 2 and the pager on 0, setCurrentItem(2) fires onPageSelected and
            // then selectTab(2), which finds the index already equal and leaves the title as it
            // is.
            if (current != mainViewModel.selectedIndex) {
                ((ViewPager) findCachedViewById(ViewIds.pager)).setCurrentItem(mainViewModel.selectedIndex);
            }

            ForecastWeekPageFragment currentFragment = viewPagerAdapter.currentFragment;
            if (currentFragment != null) {
                // The page already on screen is refreshed because setPrimaryItem does not fire
                // again for it.
                currentFragment.refresh();
            }
        }
        logScreenView("ForecastWeek");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after onReady has set resumed; before that, onReady does its own logging.
        if (resumed) {
            logScreenView("ForecastWeek");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key is left out when the pager is not found, so onCreate leaves pendingTabPosition
        // null.
        if (findCachedViewById(ViewIds.pager) != null) {
            outState.putInt(SAVED_TAB_POSITION, ((ViewPager) findCachedViewById(ViewIds.pager)).getCurrentItem());
        }
    }

    public View findCachedViewById(int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(resId);
            if (view != null) {
                viewCache.put(resId, view);
            }
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    private void onLocalitiesChanged(List<LocalityItem> list) {
        // The list is replaced before notifying so getCount and getItem read the new list.
        viewPagerAdapter.localities = list;
        viewPagerAdapter.notifyDataSetChanged();

        // index of the first locality marked as the current one, -1 if none
        int currentLocalityIndex = -1;
        int index = 0;
        // Finds the first locality flagged as current: for [A, B (current), C] the index is 1, and
        // with no flag it stays -1.
        for (LocalityItem item : list) {
            if (item.isCurrentLocality()) {
                currentLocalityIndex = index;
                break;
            }
            index++;
        }
        ((ViewPagerIndicator) findCachedViewById(ViewIds.pager_indicator)).setCurrentLocalityIndex(currentLocalityIndex);

        Integer pending = pendingTabPosition;
        if (pending != null) {
            int position = pending;
            // If the pager already shows the saved position, setCurrentItem fires no page change,
            // so selectTab is called directly; for example, a saved 0 with the pager on 0.
            if (((ViewPager) findCachedViewById(ViewIds.pager)).getCurrentItem() != position) {
                ((ViewPager) findCachedViewById(ViewIds.pager)).setCurrentItem(position);
            } else {
                selectTab(position);
            }
            // Cleared so later list updates do not move the pager back to the restored position.
            pendingTabPosition = null;
        } else {
            ((ViewPagerIndicator) findCachedViewById(ViewIds.pager_indicator))
                    .selectPosition(((ViewPager) findCachedViewById(ViewIds.pager)).getCurrentItem());
        }
    }

    private void onTabRequested(Integer index) {
        // A null request is ignored rather than unboxed.
        if (index == null) {
            return;
        }
        ViewPager pager = (ViewPager) findCachedViewById(ViewIds.pager);
        // The pager is missing while there is no view.
        if (pager != null) {
            pager.setCurrentItem(index);
        }
    }

    public final class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * The page last made primary; set and swapped only in setPrimaryItem and refreshed from
         * onReady.
         */
        public ForecastWeekPageFragment currentFragment;

        /**
         * Null until the first locality update, during which getCount reports no pages.
         */
        public List<LocalityItem> localities;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each page gets its locality under the "locality" argument, or null when there is no
            // list yet.
            LocalityItem locality = localities != null ? localities.get(position) : null;

            Fragment fragment = new ForecastWeekPageFragment();
            Bundle args = new Bundle();
            args.putParcelable("locality", locality);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object obj) {
            // Only a change of page triggers the callbacks. The old page is reset and the new one
            // is readied. The cast holds because getItem only creates ForecastWeekPageFragment.
            if (currentFragment != obj) {
                if (currentFragment != null) {
                    currentFragment.onReset();
                }
                currentFragment = (ForecastWeekPageFragment) obj;
                currentFragment.onReady();
            }
            super.setPrimaryItem(container, position, obj);
        }

        @Override
        public long getItemId(int position) {
            if (localities != null) {
                LocalityItem item = localities.get(position);
                if (item != null && item.id != null) {
                    // The locality id, converted through intValue, is the item id, so a page stays
                    // tied to its locality when the list is reordered; pages without an id all get
                    // 0.
                    return item.id.intValue();
                }
            }
            return 0L;
        }

        @Override
        public int getCount() {
            return localities != null ? localities.size() : 0;
        }
    }

    /**
     * Bundle key shared by onSaveInstanceState and onCreate.
     */
    private static final String SAVED_TAB_POSITION = "saved_tab_position";

}
