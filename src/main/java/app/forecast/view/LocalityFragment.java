/*
 * Shows a search field whose text drives a paged suggestion list, above a reorderable list of the
 * user's selected localities. The selection lives in a MainViewModel taken from the host
 * activity's ViewModelStore, so it is shared with that activity's other fragments. Tapping a
 * suggestion appends it, saves, subscribes to a messaging topic for its csuCode when it is the
 * first locality with that code, and launches LocalityListUpdateCoroutine. Deleting a row does the
 * reverse and keeps the selected index in range. onViewCreated builds selectedAdapter and the
 * listeners; onActivityCreated then assigns viewModel and starts feeding the adapter.
 */
package app.forecast.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.ItemTouchHelper;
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
import app.location.BaseFragment;
import app.util.Keyboard;

import kotlin.Lazy;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import mu.KotlinLogging;

import com.google.firebase.messaging.FirebaseMessaging;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DrawerActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalityFragment extends BaseFragment implements InfoMenu.ForecastPage {
    /**
     * Maps resource ids to views so findViewByIdCached searches the layout once per id. It holds
     * views of the current hierarchy, so it must be emptied whenever that hierarchy goes away, as
     * onDestroyView and clearViewCache do.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    {
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }

    /**
     * Null until onActivityCreated assigns it. The text watcher and onDestroyView only run after
     * that callback.
     */
    public LocalitySearchViewModel viewModel;
    /**
     * Resolved on the first getValue. Both suppliers point at the host activity, so this is the
     * activity-scoped MainViewModel rather than one owned by this fragment.
     */
    public final Lazy localityViewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(MainViewModel.class), new ViewModelStoreSupplier(this), new ViewModelFactorySupplier(this));
    public final SuggestionAdapter suggestAdapter = new SuggestionAdapter(false);
    public SelectedLocalityAdapter selectedAdapter;
    /**
     * Assigned in onViewCreated. dragListener reads this field when a drag starts, not when the
     * listener is created.
     */
    public ItemTouchHelper itemTouchHelper;


    /**
     * Registered only while the locality list has never been checked. A broadcast with
     * localities_result true removes the waiting hint set in onViewCreated. A null intent, or a
     * false or missing extra, leaves the hint in place.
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
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_locations, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        logScreenView("Localities");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // LocalBroadcastManager ignores unregistering a receiver it never registered. Registration
        // happens only when no check stamp exists, so this matters.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localitiesReceiver);
        }

        viewModel.results.removeObservers(this);
        getLocalityViewModel().getLocalitiesData().removeObservers(this);
        // Cached views belong to the destroyed hierarchy; clearing them makes the next view look
        // its children up afresh.
        viewCache.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The suggest_list_shadow view is shown only below API 21, where view elevation is
        // unavailable.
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
                // The panel is looked up on every edit, and a null lookup skips the whole update.
                if (suggestPanel != null) {
                    boolean empty = s.length() == 0;
                    // Emptying the field hides the panel, stops the current search observers and
                    // submits null, so the adapter drops its paged list.
                    if (empty) {
                        suggestPanel.setVisibility(View.GONE);
                        LocalityFragment.this.viewModel.results.removeObservers(getViewLifecycleOwner());
                        suggestAdapter.submitList(null);
                    } else {
                        suggestPanel.setVisibility(View.VISIBLE);
                        LocalityFragment.this.viewModel.results.removeObservers(getViewLifecycleOwner()); // remove older observe
                        // The data is observed with the view lifecycle owner, so delivery stops
                        // once the view is destroyed. Each delivery replaces the suggestion list
                        // through submitSuggestions.
                        viewModel.searchLocalities(s.toString()).observe(getViewLifecycleOwner(), items -> submitSuggestions(LocalityFragment.this, items));
                    }
                }
            }
        });

        Context context = getContext();
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The default 0 is returned when the key is absent, meaning no check has happened yet.
            // Only then is the waiting hint shown and the receiver registered. Any stored stamp
            // skips both.
            long lastCheckStamp = pref.getLong("locality_list_last_check", 0);
            if (lastCheckStamp == 0) {
                searchEditor.setHint(cz.sysazo.chmu.basic.R.string.downloading_wait_please);
                IntentFilter filter = new IntentFilter();
                // Only broadcasts with this action reach localitiesReceiver.
                filter.addAction("cz.sysazo.chmu.basic.data.source.LocalityRepository");

                Context receiverContext = getContext();
                if (receiverContext != null) {
                    LocalBroadcastManager.getInstance(receiverContext).registerReceiver(localitiesReceiver, filter);
                }
            }
        }

        RecyclerView suggestList = (RecyclerView) findViewByIdCached(ViewIds.suggest_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself, so item changes need no relayout of its parent.
        suggestList.setLayoutManager(layoutManager);
        ((RecyclerView) findViewByIdCached(ViewIds.suggest_list)).setHasFixedSize(true);
        ((RecyclerView) findViewByIdCached(ViewIds.suggest_list)).setAdapter(suggestAdapter);
        suggestAdapter.setOnItemClickListener(new SuggestionAdapter.OnLocalityClickListener() {
            @Override
            public void onLocalityClick(LocalityItem item) {
                // The search text is cleared first. Through the text watcher this also hides the
                // panel and drops the suggestions.
                clearSearchForSelection(LocalityFragment.this);
                SelectedLocalityAdapter adapter = LocalityFragment.this.selectedAdapter;
                boolean added;
                // contains relies on LocalityItem equality, so tapping an already selected
                // locality changes nothing and saves nothing.
                if (!adapter.localities.contains(item)) {
                    adapter.localities.add(item);
                    // notify the inserted row
                    adapter.notifyItemRangeInserted(adapter.localities.size() - 1, 1);
                    added = true;
                } else {
                    added = false;
                }
                if (added) {
                    MainViewModel mainViewModel = getLocalityViewModel();
                    mainViewModel.saveSelectedLocalities();
                    Number csuCode = item.csuCode;
                    if (csuCode != null) {
                        int code = csuCode.intValue();
                        // first locality with this code: subscribe to its messaging topic
                        if (mainViewModel.countLocalitiesWithCsuCode(code) == 1) {
                            mainViewModel.getLogger().debug(new SubscribeTopicLog(code));
                            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                            // The same prefix plus decimal code is built on deletion, so subscribe
                            // and unsubscribe name the same topic.
                            String topic = "vystraha_orp_" + code;
                            messaging.subscribeToTopic(topic);
                        }
                    }
                    // Launched in the scope MainViewModel provides, so the update is not tied to
                    // this fragment's view lifecycle.
                    BuildersKt.launch(mainViewModel, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new LocalityListUpdateCoroutine(mainViewModel, scope).run(continuation));
                }
            }
        });

        RelativeLayout suggestPanel = (RelativeLayout) findViewByIdCached(ViewIds.suggest_panel);
        // Tapping the panel only hides it. The search text stays, so the next edit shows it again.
        suggestPanel.setOnClickListener(v -> hideSuggestPanel(LocalityFragment.this, v));

        ImageView clearButton = (ImageView) findViewByIdCached(ViewIds.clear_button);
        // Clearing the text lets the text watcher hide the panel.
        clearButton.setOnClickListener(v -> onClearButtonClick(LocalityFragment.this, v));

        DragStartListener dragListener = new DragStartListener() {
            @Override
            public void onDragStart(RecyclerView.ViewHolder viewHolder) {
                // start dragging the touched row
                // ItemTouchHelper ignores the request when dragging is disabled or the holder
                // belongs to another list.
                itemTouchHelper.startDrag(viewHolder);
            }
        };

        Context viewContext = view.getContext();
        SelectedLocalityAdapter.ItemActionListener itemActionListener = new SelectedLocalityAdapter.ItemActionListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Only persists the current order. No adapter notification is issued here.
                getLocalityViewModelOf(LocalityFragment.this).saveSelectedLocalities();
            }
            @Override
            public void onItemDeleted(LocalityItem item) {
                SelectedLocalityAdapter adapter = LocalityFragment.this.selectedAdapter;
                // The index is taken before removal because notifyItemRangeRemoved needs the old
                // position. An item not in the list leaves everything unchanged.
                int indexOf = adapter.localities.indexOf(item);
                boolean deleted;
                if (indexOf != -1) {
                    adapter.localities.remove(item);
                    // notify the removed row
                    adapter.notifyItemRangeRemoved(indexOf, 1);
                    deleted = true;
                } else {
                    deleted = false;
                }
                if (deleted) {
                    MainViewModel mainViewModel = getLocalityViewModel();
                    mainViewModel.saveSelectedLocalities();
                    Number csuCode = item.csuCode;
                    if (csuCode != null) {
                        int code = csuCode.intValue();
                        // no locality with this code left: unsubscribe from its messaging topic
                        if (mainViewModel.countLocalitiesWithCsuCode(code) == 0) {
                            mainViewModel.getLogger().debug(new UnsubscribeTopicLog(code));
                            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                            String topic = "vystraha_orp_" + code;
                            messaging.unsubscribeFromTopic(topic);
                        }
                    }
                    List<LocalityItem> localities = mainViewModel.localities;
                    int size;
                    // A null list and an empty list both give size 0.
                    if (localities != null) {
                        size = localities.size();
                    } else {
                        size = 0;
                    }
                    // keep the selected index inside the list
                    if (size <= mainViewModel.selectedIndex) {
                        // With 3 localities left and selectedIndex 3, it becomes 2. With none left
                        // it becomes 0. onSelectedIndexChanged runs only when the index had to
                        // move.
                        mainViewModel.selectedIndex = size != 0 ? size - 1 : 0;
                        mainViewModel.onSelectedIndexChanged();
                    }
                    BuildersKt.launch(mainViewModel, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new LocalityListUpdateCoroutine(mainViewModel, scope).run(continuation));
                }
            }
            @Override
            public void onItemSelected(int itemId) {
                MainViewModel mainViewModel = getLocalityViewModelOf(LocalityFragment.this);
                List<LocalityItem> localities = mainViewModel.localities;

                int index = -1;
                if (localities != null) {
                    int position = 0;
                    for (LocalityItem item : localities) {
                        Integer id = item.id;
                        // The null check comes first because unboxing a null id for the comparison
                        // would throw.
                        if (id != null && id == itemId) {
                            index = position;
                            break;
                        }
                        position++;
                    }
                }

                if (index != -1) {
                    mainViewModel.selectedIndex = index;
                    mainViewModel.onSelectedIndexChanged();
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Keyboard.hideKeyboard(activity);
                }

                Bundle args = getArguments();
                // When opened from the options menu, popping the back stack returns to the screen
                // below. Otherwise the drawer activity is started with open_today.
                if (args != null && args.getBoolean("opened_from_options_menu", false)) {
                    FragmentActivity host = getActivity();
                    if (host != null) {
                        FragmentManager fm = host.getSupportFragmentManager();
                        if (fm != null) {
                            fm.popBackStack();
                        }
                    }
                } else {
                    Context c = getContext();
                    if (c != null) {
                        DrawerActivity.startDrawer(c, "open_today", null);
                    }
                }
            }
        };
        // The adapter, drag callback and touch helper are recreated with every view. The field is
        // assigned before the helper is attached, so no drag can reach an unset helper.
        selectedAdapter = new SelectedLocalityAdapter(viewContext, dragListener, itemActionListener);
        LocalityDragCallback callback = new LocalityDragCallback(selectedAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        itemTouchHelper = helper;

        // attach the touch helper to the selected list
        RecyclerView targetList = (RecyclerView) findViewByIdCached(ViewIds.selected_list);
        // ItemTouchHelper detaches itself from any previous list before attaching, and
        // attaching again to the same list does nothing.
        helper.attachToRecyclerView(targetList);

        RecyclerView selectedList = (RecyclerView) findViewByIdCached(ViewIds.selected_list);
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(getContext());
        selectedLayoutManager.setOrientation(RecyclerView.VERTICAL);
        selectedList.setLayoutManager(selectedLayoutManager);
        ((RecyclerView) findViewByIdCached(ViewIds.selected_list)).setHasFixedSize(true);
        ((RecyclerView) findViewByIdCached(ViewIds.selected_list)).setAdapter(selectedAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, unlike MainViewModel, so the search state survives view
        // recreation but not the fragment itself.
        viewModel = new ViewModelProvider(this).get(LocalitySearchViewModel.class);

        // Added after onViewCreated has built selectedAdapter. Each emission replaces the
        // adapter's list wholesale.
        getLocalityViewModel().getLocalitiesData().observe(getViewLifecycleOwner(), items -> submitSelectedItems(this, items));
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "18");
        }
    }

    // Looks up a view of the fragment's layout, caching it by id.
    public View findViewByIdCached(int id) {
        // A lookup with no root view, or one that finds nothing, is not cached, so a later call
        // retries. Once found, an id maps to that view until the cache is cleared.
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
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

    public static final void submitSelectedItems(LocalityFragment fragment, List<LocalityItem> items) {
        // Null emissions are ignored. Otherwise the adapter keeps the delivered list reference
        // itself, so the add and remove calls in the listeners change that same list object.
        if (items != null) {
            SelectedLocalityAdapter adapter = fragment.selectedAdapter;
            adapter.localities = items;
            // notify that the whole data set changed
            adapter.notifyDataSetChanged();
        }
    }

    public static final void submitSuggestions(LocalityFragment fragment, PagedList<LocalityItem> items) {
        // Submitting null clears the suggestions, as the text watcher does for an empty field.
        fragment.suggestAdapter.submitList(items);
    }

    public static final void hideSuggestPanel(LocalityFragment fragment, View view) {
        ((RelativeLayout) fragment.findViewByIdCached(ViewIds.suggest_panel)).setVisibility(View.GONE);
    }

    public static final void onClearButtonClick(LocalityFragment fragment, View view) {
        fragment.clearSearchText();
    }

    public static final void clearSearchForSelection(LocalityFragment fragment) {
        fragment.clearSearchText();
    }

    public static final MainViewModel getLocalityViewModelOf(LocalityFragment fragment) {
        return fragment.getLocalityViewModel();
    }


    /**
     * Clearing the Editable fires afterTextChanged with empty text, which hides the suggestion
     * panel. Focus then moves to the search panel, away from the editor.
     */
    public final void clearSearchText() {
        ((EditText) findViewByIdCached(ViewIds.search_edit)).getText().clear();
        ((FrameLayout) findViewByIdCached(ViewIds.search_panel)).requestFocus();
    }

    public final MainViewModel getLocalityViewModel() {
        // The first call creates or fetches the activity-scoped instance through the lazy, and
        // later calls return that same instance.
        return (MainViewModel) this.localityViewModel.getValue();
    }

}
