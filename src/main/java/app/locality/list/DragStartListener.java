/*
 * Callback a list calls to start a drag for one row.
 */
package app.locality.list;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void onDragStart(RecyclerView.ViewHolder viewHolder);
}
