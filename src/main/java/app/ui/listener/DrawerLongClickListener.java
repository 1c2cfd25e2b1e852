/*
 * Long-click handler that passes the pressed view to the DrawerActivity's sendLog.
 */
package app.ui.listener;

import android.view.View;

import cz.sysazo.chmu.basic.activity.DrawerActivity;

public final class DrawerLongClickListener implements View.OnLongClickListener {
    public final DrawerActivity activity;

    public DrawerLongClickListener(DrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View it) {
        activity.sendLog(it);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
