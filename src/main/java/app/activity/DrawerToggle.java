package app.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import b.w.c.j_2;

import cz.sysazo.chmu.basic.R;

import g.b.c.x.i0;

public final class DrawerToggle extends e.b.k.c {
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
    public void c(View drawerView) {
        j_2.e(drawerView, "drawerView");
        e(1f);
        if (e) {
            int i = g_4;
            a.d(i);
        }

        i0.A1(activity);
    }
}
