package app.locality.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

public final class SelectedLocalityViewHolder extends RecyclerView.ViewHolder implements DragHighlightable {
    public final Context context;
    public LocalityItem item;

    public SelectedLocalityViewHolder(ViewGroup viewGroup) {
        // attachToRoot stays false because RecyclerView adds the row view itself.
        super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_locality_selected, viewGroup, false));
        this.context = viewGroup.getContext();
    }

    /**
     * Clicks on a row with no item are ignored.
     */
    public static final void onDeleteClicked(LocalityItem localityItem, SelectedLocalityAdapter.ItemActionListener itemActionListener, View view) {
        if (localityItem != null) {
            itemActionListener.onItemDeleted(localityItem);
        }
    }

    public static final void onNameClicked(SelectedLocalityAdapter.ItemActionListener itemActionListener, SelectedLocalityViewHolder selectedLocalityViewHolder, View view) {
        LocalityItem localityItem = selectedLocalityViewHolder.item;
        Integer id;
        int localityId;
        // When the item or its id is null, the current-location id is sent in place of an id.
        if (localityItem != null && (id = localityItem.id) != null) {
            localityId = id;
        } else {
            localityId = LocalityItem.CURRENT_LOCALITY_ID;
        }
        itemActionListener.onItemSelected(localityId);
    }

    /**
     * Rows with no item never start a drag. Returning false leaves the event for
     * the view's own handling.
     */
    public static final boolean onMoveTouch(LocalityItem localityItem, DragStartListener dragStartListener, SelectedLocalityViewHolder selectedLocalityViewHolder, View view, MotionEvent event) {
        // Start dragging as soon as the handle is pressed
        if (localityItem != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragStartListener.onDragStart(selectedLocalityViewHolder);
        }
        return false;
    }

    @Override
    public void clearHighlight() {
        // A transparent background undoes showHighlight.
        this.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void showHighlight() {
        this.itemView.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.background_gray, this.context.getTheme()));
    }
}
