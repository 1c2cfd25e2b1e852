/*
 * Shows paged locality search results, one row per item, with alternating row backgrounds.
 * DIFF_CALLBACK lets the paging list work out which rows changed. Each bind builds the display
 * name from name, district and village, then attaches a click handler. Depending on isSelectable,
 * the handler goes on the whole row or on the add button, and it reports the item to the current
 * OnLocalityClickListener.
 */
package app.locality.list;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import app.resources.ViewIds;
import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import java.util.Objects;

public final class SuggestionAdapter extends PagedListAdapter<LocalityItem, SuggestionViewHolder> {
    /**
     * Rows count as the same locality when their ids match. They count as unchanged when name,
     * village and the current-location flag all match, so a change to district alone does not
     * trigger a rebind.
     */
    public static final DiffUtil.ItemCallback<LocalityItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<LocalityItem>() {
        @Override
        public boolean areContentsTheSame(LocalityItem oldItem, LocalityItem newItem) {
            return Objects.equals(oldItem.name, newItem.name) && Objects.equals(oldItem.village, newItem.village) && oldItem.isCurrentLocality() == newItem.isCurrentLocality();
        }

        @Override
        public boolean areItemsTheSame(LocalityItem oldItem, LocalityItem newItem) {
            return Objects.equals(oldItem.id, newItem.id);
        }
    };
    /**
     * May be null; the holder handlers then ignore clicks.
     */
    public OnLocalityClickListener clickListener;
    /**
     * Passed to every holder at creation, so each holder's flag matches the adapter's.
     */
    public final boolean isSelectable;

    public interface OnLocalityClickListener {
        void onLocalityClick(LocalityItem localityItem);
    }

    public SuggestionAdapter(boolean isSelectable) {
        super(DIFF_CALLBACK);
        this.isSelectable = isSelectable;
    }

    /**
     * The listener is captured when the row is bound. A listener set later reaches only rows bound
     * after that. getItem can return null for a paging placeholder, which shows an empty name.
     */
    @Override
    public void onBindViewHolder(SuggestionViewHolder suggestionViewHolder, int position) {
        LocalityItem localityItem = getItem(position);
        OnLocalityClickListener listener = this.clickListener;
        suggestionViewHolder.item = localityItem;
        String name;
        // The name is composed the same way as in the selected-locality list: the district is
        // joined first, and then the village is wrapped around the result.
        if (localityItem != null && (name = localityItem.name) != null) {
            String district = localityItem.district;
            if (district != null) {
                String string = suggestionViewHolder.context.getString(R.string.locality_name_with_district, name, district);
                name = String.format(string);
            }
        } else {
            name = "";
        }
        if (localityItem != null) {
            String village = localityItem.village;
            if (village != null) {
                String string = suggestionViewHolder.context.getString(R.string.locality_name_with_village, village, name);
                name = String.format(string);
            }
        }
        ((TextView) suggestionViewHolder.itemView.findViewById(ViewIds.name)).setText(name);
        // The background is set on every bind, because a reused view would otherwise keep its
        // previous row's colour.
        View view = suggestionViewHolder.itemView;
        // Odd rows get a gray background, even rows stay transparent
        view.setBackgroundColor(position % 2 != 0 ? ContextCompat.getColor(view.getContext(), R.color.background_gray) : Color.TRANSPARENT);
        // In selectable mode, the add button is hidden and a tap anywhere on the row picks the
        // item.
        if (suggestionViewHolder.isSelectable) {
            suggestionViewHolder.itemView.findViewById(ViewIds.add).setVisibility(View.GONE);
            suggestionViewHolder.itemView.setOnClickListener(clicked -> SuggestionViewHolder.onRowClicked(suggestionViewHolder, listener, clicked));
        } else {
            // Otherwise, only the add button reacts, and the row itself gets no click handler
            // here.
            suggestionViewHolder.itemView.findViewById(ViewIds.add).setOnClickListener(clicked -> SuggestionViewHolder.onAddClicked(suggestionViewHolder, listener, clicked));
        }
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SuggestionViewHolder(viewGroup, this.isSelectable);
    }

    /**
     * Call this before rows are bound, since each bind captures the listener current at that time.
     */
    public final void setOnItemClickListener(OnLocalityClickListener onLocalityClickListener) {
        this.clickListener = onLocalityClickListener;
    }
}
