/*
 * Drawer toggle wired to a DrawerLayout and Toolbar with open/close description strings; whenever
 * the drawer finishes opening it hides the soft keyboard of the owning activity.
 */
package app.activity;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.util.Keyboard;

import cz.sysazo.chmu.basic.R;

import kotlin.jvm.internal.Intrinsics;

public final class DrawerToggle extends ActionBarDrawerToggle {
    public final BaseDrawerActivity activity;

    public DrawerToggle(
            BaseDrawerActivity activity,
            View drawerLayout,
            View toolbar) {
        // drawerLayout must be a DrawerLayout and toolbar a Toolbar; any other type throws
        // ClassCastException here.
        super(activity, ((DrawerLayout) drawerLayout), (Toolbar) toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Intrinsics.checkNotNullParameter(drawerView, "drawerView");
        super.onDrawerOpened(drawerView);

        // Runs after the superclass has updated the toggle state, using the activity passed at
        // construction.
        Keyboard.hideKeyboard(activity);
    }
}
