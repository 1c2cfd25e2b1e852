/*
 * Checked exception whose constructor takes a LocalityItem but stores nothing from it.
 */
package app.data.prefs;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

public final class LocalityException extends Exception {

    public LocalityException(LocalityItem item) {
    }
}
