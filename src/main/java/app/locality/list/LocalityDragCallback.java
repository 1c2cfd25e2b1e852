package app.locality.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

/**
 * Drag positions are held here, and the move is reported once when the drag ends.
 */
public final class LocalityDragCallback extends ItemTouchHelper.Callback {
    public final ItemTouchAdapter adapter;
    /**
     * -1 means no position has been recorded. Both are reset after every drag.
     */
    public int fromPosition = -1;
    public int toPosition = -1;

    public LocalityDragCallback(ItemTouchAdapter itemTouchAdapter) {
        super();
        this.adapter = itemTouchAdapter;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((DragHighlightable) viewHolder).clearHighlight();
        int from = this.fromPosition;
        if (from != -1) {
            int to = this.toPosition;
            // Reported only when the drag ended at a different position than it started.
            if (!(to == -1 || from == to)) {
                this.adapter.onItemMoved(from, to);
            }
        }
        this.fromPosition = -1;
        this.toPosition = -1;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The first position of the drag is kept and the last one follows every swap, so clearView
        // reports the whole move once.
        if (this.fromPosition == -1) {
            this.fromPosition = from;
        }
        this.toPosition = to;
        this.adapter.onItemSwapped(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        this.adapter.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The row is highlighted while it is dragged or swiped; clearView resets it.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragHighlightable) {
            ((DragHighlightable) viewHolder).showHighlight();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean isCurrent;
        LocalityItem localityItem;
        SelectedLocalityViewHolder selectedLocalityViewHolder = viewHolder instanceof SelectedLocalityViewHolder ? (SelectedLocalityViewHolder) viewHolder : null;
        if (selectedLocalityViewHolder == null || (localityItem = selectedLocalityViewHolder.item) == null || !localityItem.isCurrentLocality()) {
            isCurrent = false;
        } else {
            isCurrent = true;
        }
        // Drag up/down always; swipe start/end except for the current location
        int swipeFlags = isCurrent ? 0 : ItemTouchHelper.START | ItemTouchHelper.END;
        // That gives 0x33033 for a normal row and 0x30003 for the current location.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeFlags);
    }
}
