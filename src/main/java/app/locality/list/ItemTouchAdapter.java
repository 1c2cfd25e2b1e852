/*
 * Receives a row's dismiss, swap and final move, each by adapter position.
 */
package app.locality.list;

public interface ItemTouchAdapter {
    void onItemDismissed(int position);

    void onItemMoved(int fromPosition, int toPosition);

    void onItemSwapped(int fromPosition, int toPosition);
}
