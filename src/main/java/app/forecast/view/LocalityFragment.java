package app.forecast.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import app.locality.list.DragStartListener;
import app.locality.list.LocalityDragCallback;
import app.locality.list.SelectedLocalityAdapter;
import app.locality.list.SuggestionAdapter;
import app.viewmodel.LocalityListUpdateCoroutine;
import app.viewmodel.LocalitySearchViewModel;
import app.viewmodel.MainViewModel;
import app.viewmodel.SubscribeTopicLog;
import app.viewmodel.UnsubscribeTopicLog;
import app.location2.BaseFragment;

import b.f_2;
import b.w.c.w;

import com.google.firebase.messaging.FirebaseMessaging;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DrawerActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import e.l.d.e_2;
import e.l.d.r;
import e.o.x;
import e.o.z;
import e.u.e.s;

import g.b.c.x.i0;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Selected-locality screen: searches localities, keeps the chosen list in order and keeps
 * messaging topic subscriptions matching the selection.
 */
public final class LocalityFragment extends BaseFragment implements InfoMenu.ForecastPage {
    /**
     * Filled lazily by findViewByIdCached and cleared with the view, so entries never outlive the
     * layout they came from.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    {
        b.a.a.a.v0.m.o1.c.S(this);
    }

    public LocalitySearchViewModel viewModel;
    public final f_2 localityViewModel = d.a.a.a.a.t(this, w.a(MainViewModel.class), new ViewModelStoreSupplier(this), new ViewModelFactorySupplier(this));
    public final SuggestionAdapter suggestAdapter = new SuggestionAdapter(false);
    public SelectedLocalityAdapter selectedAdapter;
    public s itemTouchHelper;


    /**
     * Clears the "downloading" hint only when the broadcast carries localities_result set to true;
     * other broadcasts leave the hint as is.
     */
    public final BroadcastReceiver localitiesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getBooleanExtra("localities_result", false)) {
                ((EditText) findViewByIdCached(ViewIds.search_edit)).setHint(null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_locations, container, false);
    }

    @Override
    public void i0() {
        R = true;
        logScreenView("Localities");
    }

    /**
     * Undoes what the view set up: the receiver and both observers are removed and cached views
     * dropped, so a recreated layout is never served stale views.
     */
    @Override
    public void U() {
        super.U();
        Context context = o();
        if (context != null) {
            e.q.a.a.a(context).d(localitiesReceiver);
        }

        viewModel.searchResults.j(this);
        getLocalityViewModel().localitiesData.j(this);
        viewCache.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Below API 21 views have no elevation, so a separate shadow view stands in for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewByIdCached(ViewIds.suggest_list_shadow).setVisibility(View.VISIBLE);
        }

        final EditText searchEditor = (EditText) findViewByIdCached(ViewIds.search_edit);
        searchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final RelativeLayout suggestPanel = (RelativeLayout) findViewByIdCached(ViewIds.suggest_panel);
                if (suggestPanel != null) {
                    // Empty text hides the panel, detaches the results observer and clears the
                    // suggestions, so nothing from an older query shows up later.
                    boolean empty = s.length() == 0;
                    if (empty) {
                        suggestPanel.setVisibility(View.GONE);
                        LocalityFragment.this.viewModel.searchResults.j(LocalityFragment.this);
                        suggestAdapter.j(null);
                    } else {
                        suggestPanel.setVisibility(View.VISIBLE);
                        // Without this each keystroke would add another observer and older queries
                        // could overwrite newer results.
                        LocalityFragment.this.viewModel.searchResults.j(LocalityFragment.this); // remove older observe
                        viewModel.searchLocalities(s.toString()).e(A(), items -> submitSuggestions(LocalityFragment.this, items));
                    }
                }
            }
        });

        Context context = o();
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            long lastCheckStamp = pref.getLong("locality_list_last_check", 0);
            // A stamp of 0 means the locality list was never checked, so a hint is shown and the
            // receiver listens for the repository's broadcast. Otherwise no receiver is
            // registered.
            if (lastCheckStamp == 0) {
                searchEditor.setHint(cz.sysazo.chmu.basic.R.string.downloading_wait_please);
                IntentFilter filter = new IntentFilter();
                filter.addAction("cz.sysazo.chmu.basic.data.source.LocalityRepository");

                Context _context = o();
                if (_context != null) {
                    e.q.a.a.a(_context).b(localitiesReceiver, filter);
                }
            }
        }

        RecyclerView suggestList = (RecyclerView) findViewByIdCached(ViewIds.suggest_list);
        Context context1 = o();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context1);
        layoutManager.D1(RecyclerView.VERTICAL);
        suggestList.setLayoutManager(layoutManager);
        ((RecyclerView) findViewByIdCached(ViewIds.suggest_list)).setHasFixedSize(true);
        ((RecyclerView) findViewByIdCached(ViewIds.suggest_list)).setAdapter(suggestAdapter);
        suggestAdapter.setOnItemClickListener(new SuggestionAdapter.OnLocalityClickListener() {
            @Override
            public void onLocalityClick(LocalityItem item) {
                // Clearing the text also hides the suggestion panel through the text watcher.
                clearSearchForSelection(LocalityFragment.this);
                SelectedLocalityAdapter adapter = LocalityFragment.this.selectedAdapter;
                boolean added;
                // A locality already in the list is ignored: no save, no subscription and no
                // update.
                if (!adapter.items.contains(item)) {
                    adapter.items.add(item);
                    // notify the inserted row
                    adapter.a_5.e(adapter.items.size() - 1, 1);
                    added = true;
                } else {
                    added = false;
                }
                if (added) {
                    MainViewModel mws = getLocalityViewModel();
                    // Saved before counting, so the count below is taken after the new item is in
                    // place.
                    mws.saveSelectedLocalities();
                    Number csuCode = item.csuCode;
                    if (csuCode != null) {
                        int intValue = csuCode.intValue();
                        // first locality with this code: subscribe to its messaging topic
                        if (mws.countLocalitiesWithCsuCode(intValue) == 1) {
                            mws.topicEvents.o(new SubscribeTopicLog(intValue));
                            FirebaseMessaging messaging = FirebaseMessaging.d();
                            String topic = g.a.a.a.a.v("vystraha_orp_", intValue);
                            messaging.h.k(task -> FirebaseMessaging.o(topic, task));
                        }
                    }
                    b.a.a.a.v0.m.o1.c.Q(mws, null, null, new LocalityListUpdateCoroutine(mws, null), 3, null);
                }
            }
        });

        RelativeLayout suggestPanel = (RelativeLayout) findViewByIdCached(ViewIds.suggest_panel);
        suggestPanel.setOnClickListener(v -> hideSuggestPanel(LocalityFragment.this, v));

        ImageView clearButton = (ImageView) findViewByIdCached(ViewIds.clear_button);
        clearButton.setOnClickListener(v -> onClearButtonClick(LocalityFragment.this, v));

        DragStartListener dragListener = new DragStartListener() {
            @Override
            public void onDragStart(RecyclerView.b0 viewHolder) {
                // start dragging the touched row
                s helper = itemTouchHelper;
                // Logs and returns without dragging when dragging is disabled or the holder
                // belongs to another list.
                if (!helper.m.f(helper.r, viewHolder)) {
                    Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
                } else if (viewHolder.a_5.getParent() != helper.r) {
                    Log.e("ItemTouchHelper",
                            "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
                } else {
                    // The previous tracker is recycled first, so at most one is held at a time.
                    VelocityTracker tracker = helper.t_2;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                    helper.t_2 = VelocityTracker.obtain();
                    helper.i = 0.0F;
                    helper.h = 0.0F;
                    helper.r(viewHolder, 2);
                }
            }
        };

        Context context2 = view.getContext();
        SelectedLocalityAdapter.ItemActionListener itemActionListener = new SelectedLocalityAdapter.ItemActionListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Every move persists the new order at once.
                getLocalityViewModelOf(LocalityFragment.this).saveSelectedLocalities();
            }
            @Override
            public void onItemDeleted(LocalityItem item) {
                SelectedLocalityAdapter adapter = LocalityFragment.this.selectedAdapter;
                int indexOf = adapter.items.indexOf(item);
                boolean deleted;
                // Deleting an item that is not in the list changes nothing and leaves
                // subscriptions alone.
                if (indexOf != -1) {
                    adapter.items.remove(item);
                    // notify the removed row
                    adapter.a_5.f(indexOf, 1);
                    deleted = true;
                } else {
                    deleted = false;
                }
                if (deleted) {
                    MainViewModel mws = getLocalityViewModel();
                    mws.saveSelectedLocalities();
                    Number csuCode = item.csuCode;
                    if (csuCode != null) {
                        int intValue = csuCode.intValue();
                        // no locality with this code left: unsubscribe from its messaging topic
                        if (mws.countLocalitiesWithCsuCode(intValue) == 0) {
                            mws.topicEvents.o(new UnsubscribeTopicLog(intValue));
                            FirebaseMessaging messaging = FirebaseMessaging.d();
                            String topic = g.a.a.a.a.v("vystraha_orp_", intValue);
                            messaging.h.k(task -> FirebaseMessaging.p(topic, task));
                        }
                    }
                    List<LocalityItem> localities = mws.localities;
                    int size;
                    if (localities != null) {
                        size = localities.size();
                    } else {
                        size = 0;
                    }
                    // keep the selected index inside the list
                    if (size <= mws.selectedIndex) {
                        mws.selectedIndex = size != 0 ? size - 1 : 0;
                        mws.onSelectedIndexChanged();
                    }
                    b.a.a.a.v0.m.o1.c.Q(mws, null, null, new LocalityListUpdateCoroutine(mws, null), 3, null);
                }
            }
            @Override
            public void onItemSelected(int itemId) {
                MainViewModel mws = getLocalityViewModelOf(LocalityFragment.this);
                List<LocalityItem> localities = mws.localities;

                int index = -1;
                if (localities != null) {
                    int position = 0;
                    for (LocalityItem item : localities) {
                        Integer id = item.id;
                        // The null check keeps an item without an id from failing on unboxing. An
                        // unmatched id leaves the selection unchanged.
                        if (id != null && id == itemId) {
                            index = position;
                            break;
                        }
                        position++;
                    }
                }

                if (index != -1) {
                    mws.selectedIndex = index;
                    mws.onSelectedIndexChanged();
                }

                e_2 activity = k();
                if (activity != null) {
                    i0.A1(activity);
                }

                Bundle args = s_2;
                // When opened from the options menu the host's fragment manager handles the
                // return. Otherwise the drawer activity is started with open_today.
                if (args != null && args.getBoolean("opened_from_options_menu", false)) {
                    e_2 host = k();
                    if (host != null) {
                        r fm = host.q();
                        if (fm != null) {
                            fm.X();
                        }
                    }
                } else {
                    Context c = o();
                    if (c != null) {
                        DrawerActivity.launcher.startDrawer(c, "open_today", null);
                    }
                }
            }
        };
        selectedAdapter = new SelectedLocalityAdapter(context2, dragListener, itemActionListener);
        LocalityDragCallback callback = new LocalityDragCallback(selectedAdapter);
        s helper = new s(callback);
        itemTouchHelper = helper;

        // attach the touch helper to the selected list
        RecyclerView targetList = (RecyclerView) findViewByIdCached(ViewIds.selected_list);
        RecyclerView attachedList = helper.r;
        // Attaching to the list it already holds does nothing. Otherwise it is first fully
        // detached from any previous list, then attached to the new one.
        if (attachedList != targetList) {
            // Detaching removes the decoration, touch listener and child-attach listener, drops
            // pending animations and gesture state, and releases the velocity tracker.
            if (attachedList != null) {
                attachedList.f0(helper);
                RecyclerView oldList = helper.r;
                RecyclerView.q touchListener = helper.B;
                oldList.C.remove(touchListener);
                if (oldList.D == touchListener) {
                    oldList.D = null;
                }
                List<RecyclerView.o_2> attachListeners = helper.r.P;
                if (attachListeners != null) {
                    attachListeners.remove(helper);
                }
                for (int i = helper.p.size() - 1; i >= 0; i--) {
                    s.f_2 animation = helper.p.get(0);
                    helper.m.a(helper.r, animation.e);
                }
                helper.p.clear();
                helper.x = null;
                helper.y = -1;
                VelocityTracker tracker = helper.t_2;
                if (tracker != null) {
                    tracker.recycle();
                    helper.t_2 = null;
                }
                s.e_2 gestureListener = helper.A;
                if (gestureListener != null) {
                    gestureListener.n = false;
                    helper.A = null;
                }
                if (helper.z != null) {
                    helper.z = null;
                }
            }
            helper.r = targetList;
            if (targetList != null) {
                // Swipe thresholds and touch slop come from the new list's resources and context,
                // so they match that list's display.
                Resources resources = targetList.getResources();
                helper.f = resources.getDimension(e.u.b_2.item_touch_helper_swipe_escape_velocity);
                helper.g_4 = resources.getDimension(e.u.b_2.item_touch_helper_swipe_escape_max_velocity);
                helper.q = ViewConfiguration.get(helper.r.getContext()).getScaledTouchSlop();
                helper.r.g(helper);
                RecyclerView newList = helper.r;
                RecyclerView.q touchListener = helper.B;
                newList.C.add(touchListener);
                RecyclerView listenerHost = helper.r;
                // The listener list is created on first use.
                if (listenerHost.P == null) {
                    listenerHost.P = new ArrayList<>();
                }
                listenerHost.P.add(helper);
                helper.A = helper.new e_2();
                Context helperContext = helper.r.getContext();
                s.e_2 gestureListener = helper.A;
                helper.z = new e.h.m.d_2(helperContext, gestureListener);
            }
        }

        RecyclerView selectedList = (RecyclerView) findViewByIdCached(ViewIds.selected_list);
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(o());
        selectedLayoutManager.D1(RecyclerView.VERTICAL);
        selectedList.setLayoutManager(selectedLayoutManager);
        ((RecyclerView) findViewByIdCached(ViewIds.selected_list)).setHasFixedSize(true);
        ((RecyclerView) findViewByIdCached(ViewIds.selected_list)).setAdapter(selectedAdapter);
    }

    /**
     * Runs before the view exists. The search view model is scoped to this fragment, while
     * MainViewModel comes from the activity's store via the two suppliers.
     */
    @Override
    public void I(Bundle savedInstanceState) {
        R = true;
        final x x = new z(this).a(LocalitySearchViewModel.class);
        viewModel = (LocalitySearchViewModel) x;

        // Feeds the selected list. This observer is removed again when the view is torn down.
        getLocalityViewModel().localitiesData.e(A(), items -> submitSelectedItems(this, items));
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void showInfo() {
        Context context = o();
        if (context != null) {
            InfoActivity.start(context, "18");
        }
    }

    // Looks up a view of the fragment's layout, caching it by id.
    public View findViewByIdCached(int id) {
        Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);
        if (view == null) {
            View root = T;
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    viewCache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    public static final void submitSelectedItems(LocalityFragment this$0, List<LocalityItem> items) {
        // A null list is ignored. Otherwise the adapter takes the list as is, without copying it,
        // and redraws every row.
        if (items != null) {
            SelectedLocalityAdapter adapter = this$0.selectedAdapter;
            adapter.items = items;
            // notify that the whole data set changed
            adapter.a_5.b();
        }
    }

    public static final void submitSuggestions(LocalityFragment this$0, e.s.h_2 items) {
        this$0.suggestAdapter.j(items);
    }

    public static final void hideSuggestPanel(LocalityFragment this$0, View view) {
        ((RelativeLayout) this$0.findViewByIdCached(ViewIds.suggest_panel)).setVisibility(View.GONE);
    }

    public static final void onClearButtonClick(LocalityFragment this$0, View view) {
        this$0.clearSearchText();
    }

    public static final void clearSearchForSelection(LocalityFragment viewModel) {
        viewModel.clearSearchText();
    }

    public static final MainViewModel getLocalityViewModelOf(LocalityFragment viewModel) {
        return viewModel.getLocalityViewModel();
    }


    /**
     * Clearing the text fires the watcher with empty input; focus then moves to the search panel.
     */
    public final void clearSearchText() {
        ((EditText) findViewByIdCached(ViewIds.search_edit)).getText().clear();
        ((FrameLayout) findViewByIdCached(ViewIds.search_panel)).requestFocus();
    }

    public final MainViewModel getLocalityViewModel() {
        return (MainViewModel) this.localityViewModel.getValue();
    }

}
