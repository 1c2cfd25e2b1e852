/*
 * Binds the user's saved localities into editable rows and turns touch gestures into list changes.
 * Each row's delete button, name click and drag-handle press go to the row's static handlers,
 * which report to the ItemActionListener or the DragStartListener. During a drag, each swap
 * reorders the localities list and the visible rows at once. Only the final move and each
 * dismissal are passed to the listener. A row whose item is the current location gets a location
 * icon in place of the delete button and a "now" subtitle.
 */
package app.locality.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Rows read from the public localities list, so any caller that replaces or edits the list must
 * also notify this adapter.
 */
public final class SelectedLocalityAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    public final ItemActionListener itemActionListener;
    public List<LocalityItem> localities;
    public final DragStartListener dragStartListener;

    /**
     * Receives each row-level user action, as positions, the tapped item or the locality id.
     */
    public interface ItemActionListener {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemDeleted(LocalityItem localityItem);

        void onItemSelected(int localityId);
    }

    public SelectedLocalityAdapter(Context context, DragStartListener dragStartListener, ItemActionListener itemActionListener) {
        super();
        this.dragStartListener = dragStartListener;
        this.itemActionListener = itemActionListener;
        this.localities = new ArrayList<>();
    }

    /**
     * Only forwards the move: the swaps made during the drag have already reordered localities, so
     * the list must not be moved again here.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        this.itemActionListener.onItemMoved(fromPosition, toPosition);
    }

    /**
     * Passes the swiped item to onItemDeleted without removing it from localities. The row stays
     * until the list is changed and this adapter is notified.
     */
    @Override
    public void onItemDismissed(int position) {
        this.itemActionListener.onItemDeleted(this.localities.get(position));
    }

    /**
     * Each drag step swaps two neighbouring entries and animates the move. For example, dragging
     * from 0 to 2 swaps 0↔1 and then 1↔2.
     */
    @Override
    public void onItemSwapped(int fromPosition, int toPosition) {
        Collections.swap(this.localities, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return this.localities.size();
    }

    /**
     * Every view property and listener is set on each bind, because holders are reused for other
     * items. The lambdas capture this item and these listeners.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SelectedLocalityViewHolder holder = (SelectedLocalityViewHolder) viewHolder;
        LocalityItem item = this.localities.get(position);
        DragStartListener dragListener = this.dragStartListener;
        ItemActionListener actionListener = this.itemActionListener;
        holder.item = item;
        boolean isCurrent = item != null && item.isCurrentLocality();
        // For the current location, the title is the fixed "current location" string. The subtitle
        // reads the "now" prefix followed by the name, and it is hidden when the name is null or
        // blank.
        if (isCurrent) {
            ((TextView) holder.itemView.findViewById(ViewIds.name)).setText(holder.context.getString(R.string.current_location));
            TextView subtitle = holder.itemView.findViewById(ViewIds.name_subtitle);
            String localityName = item.name;
            subtitle.setVisibility(localityName == null || StringsKt.isBlank(localityName) ? View.GONE : View.VISIBLE);
            StringBuilder builder = new StringBuilder().append(subtitle.getContext().getString(R.string.now_locality))
                    .append(' ');
            String currentName = item.name;
            subtitle.setText(builder.append(currentName != null ? currentName : "").toString());
        } else {
            // Other rows take a name built from name and district, which is then wrapped with the
            // village when one is set. A null item or null name starts from an empty string. The
            // subtitle is cleared so that a reused holder doesn't keep an earlier current-location
            // text.
            String name;
            if (item != null && (name = item.name) != null) {
                String district = item.district;
                if (district != null) {
                    String string = holder.context.getString(R.string.locality_name_with_district, name, district);
                    name = String.format(string);
                }
            } else {
                name = "";
            }
            if (item != null) {
                String village = item.village;
                if (village != null) {
                    String string = holder.context.getString(R.string.locality_name_with_village, village, name);
                    name = String.format(string);
                }
            }
            ((TextView) holder.itemView.findViewById(ViewIds.name)).setText(name);
            ((TextView) holder.itemView.findViewById(ViewIds.name_subtitle)).setText("");
        }
        // The left button is a delete button for ordinary rows and a location marker for the
        // current location.
        ImageView imageView = holder.itemView.findViewById(ViewIds.left_button);
        if (!(item != null && item.isCurrentLocality())) {
            imageView.setImageResource(R.drawable.ic_bin);
            imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), R.color.vector_icon_light));
            imageView.setOnClickListener(view -> SelectedLocalityViewHolder.onDeleteClicked(item, actionListener, view));
        } else {
            imageView.setImageResource(R.drawable.ic_location);
            imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), R.color.location_button));
            // The listener is removed so that a reused holder can't still delete through an
            // earlier row's click handler.
            imageView.setOnClickListener(null);
        }
        // Name and subtitle share one handler, which reads holder.item when tapped rather than the
        // item at bind time.
        View.OnClickListener onClickListener = view -> SelectedLocalityViewHolder.onNameClicked(actionListener, holder, view);
        holder.itemView.findViewById(ViewIds.name).setOnClickListener(onClickListener);
        holder.itemView.findViewById(ViewIds.name_subtitle).setOnClickListener(onClickListener);
        // A press on the handle starts a drag at once, through onMoveTouch. The handler returns
        // false, so the view still receives the event.
        holder.itemView.findViewById(ViewIds.move_button)
                .setOnTouchListener((view, event) -> SelectedLocalityViewHolder.onMoveTouch(item, dragListener, holder, view, event));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SelectedLocalityViewHolder(viewGroup);
    }
}
