/*
 * Immutable row/column pair used as a grid cell key, with value equality and a hash built from
 * both numbers.
 */
package app.geo;

import java.util.Arrays;

public final class GridIndex {

    public final int row;
    public final int col;

    public GridIndex(int row, int col) {
        this.row = row;
        this.col = col;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class; two indexes are equal only when both row and col match.
        if (o == null || GridIndex.class != o.getClass()) {
            return false;
        }
        GridIndex index = (GridIndex) o;
        return row == index.row && col == index.col;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[]{row, col});
    }

    @Override
    public String toString() {
        return "Index{" +
                "row=" + row +
                ", col=" + col +
                '}';
    }
}
