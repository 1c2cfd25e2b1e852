/*
 * Holds one inflated suggestion row and the item last bound to it. Its two static handlers are the
 * row-click and add-button targets set by the adapter. Both report the holder's current item to
 * the listener.
 */
package app.locality.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

/**
 * The adapter sets item on each bind; the handlers read it at click time.
 */
public final class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final boolean isSelectable;
    public LocalityItem item;

    public SuggestionViewHolder(ViewGroup viewGroup, boolean isSelectable) {
        super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_locality_suggest, viewGroup, false));
        this.isSelectable = isSelectable;
        this.context = viewGroup.getContext();
    }

    /**
     * Nothing happens if no item has been bound yet or no listener is set.
     */
    public static final void onRowClicked(SuggestionViewHolder suggestionViewHolder, SuggestionAdapter.OnLocalityClickListener onLocalityClickListener, View view) {
        LocalityItem localityItem = suggestionViewHolder.item;
        if (localityItem != null && onLocalityClickListener != null) {
            onLocalityClickListener.onLocalityClick(localityItem);
        }
    }

    /**
     * Behaves the same as onRowClicked and reports the same callback. Only the view that triggers
     * it differs.
     */
    public static final void onAddClicked(SuggestionViewHolder suggestionViewHolder, SuggestionAdapter.OnLocalityClickListener onLocalityClickListener, View view) {
        LocalityItem localityItem = suggestionViewHolder.item;
        if (localityItem != null && onLocalityClickListener != null) {
            onLocalityClickListener.onLocalityClick(localityItem);
        }
    }
}
