package app.activity;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.util.Keyboard;

import cz.sysazo.chmu.basic.R;

import kotlin.jvm.internal.Intrinsics;

public final class DrawerToggle extends ActionBarDrawerToggle {
    public final DrawerActivity2 activity;

    public DrawerToggle(
            DrawerActivity2 activity,
            View view,
            View view2) {
        // view must be a DrawerLayout and view2 a Toolbar; any other type throws
        // ClassCastException here.
        super(activity, ((DrawerLayout) view), (Toolbar) view2, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Intrinsics.checkNotNullParameter(drawerView, "drawerView");
        super.onDrawerOpened(drawerView);

        Keyboard.hideKeyboard(activity);
    }
}
