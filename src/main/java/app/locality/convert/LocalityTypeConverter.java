package app.locality.convert;

import cz.sysazo.chmu.common.LocalityType;

/**
 * Třída implementuje převodník z uložené hodnoty na objekt LocalityType.<br></br>
 */
public final class LocalityTypeConverter {
    /**
     * Stored values are 1-based: 1 maps to the first LocalityType constant. Null stays null.
     */
    public final LocalityType toLocalityType(Integer value) {
        return value == null ? null : LocalityType.values()[value - 1];
    }
}
