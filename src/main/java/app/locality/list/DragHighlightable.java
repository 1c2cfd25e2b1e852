/*
 * Lets a list row show and clear a highlight while it is dragged.
 */
package app.locality.list;

public interface DragHighlightable {
    void clearHighlight();

    void showHighlight();
}
