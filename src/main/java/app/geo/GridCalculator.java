/*
 * Maps geographic points onto a fixed grid between NORTH_WEST and SOUTH_EAST, whose steps and
 * origin the static initializer derives once. indexOf returns a point's cell, or null outside the
 * grid; toIndexOrCenter falls back to CENTER's cell.
 */
package app.geo;

import java.util.Objects;

public final class GridCalculator {

    public static final int ROWS = 501, COLUMNS = 290;
    public static final GridCalculator INSTANCE = new GridCalculator();
    public static final GeoPoint NORTH_WEST = new GeoPoint(51.098, 12), SOUTH_EAST = new GeoPoint(48.500, 18.995);

    public static final double LAT_STEP, LON_STEP;
    public static final GeoPoint ORIGIN;

    static {
        // Latitude is split into COLUMNS - 1 steps (2.598° / 289 ≈ 0.00899°), longitude into ROWS
        // - 1 steps (6.995° / 500 = 0.01399°).
        LAT_STEP = (NORTH_WEST.latitude - SOUTH_EAST.latitude) / (COLUMNS - 1);
        LON_STEP = (SOUTH_EAST.longitude - NORTH_WEST.longitude) / (ROWS - 1);
        // Grid cells are centred on their points, so the origin sits half a step outside the corner
        ORIGIN = new GeoPoint(SOUTH_EAST.latitude - LAT_STEP / 2, NORTH_WEST.longitude - LON_STEP / 2);
    }

    public GridCalculator() {

    }

    public final GridIndex indexOf(GeoPoint geoPoint) {
        if (geoPoint == null)
            return null;
        // CENTER, for example, lands in row 138 (1.2483 / 0.00899 ≈ 138.9) and col 239 (3.3456 /
        // 0.01399 ≈ 239.1).
        int row = (int) ((geoPoint.latitude - ORIGIN.latitude) / LAT_STEP);
        int col = (int) ((geoPoint.longitude - ORIGIN.longitude) / LON_STEP);
        return row < 0 || row >= COLUMNS || col < 0 || col >= ROWS ? null : new GridIndex(row, col);
    }

    public final GridIndex toIndexOrCenter(Integer row, Integer col) {
        // The given row and col are not range-checked.
        return row != null && col != null ? new GridIndex(row, col) : Objects.requireNonNull(indexOf(GeoPoint.CENTER));
    }
}
