/*
 * Base for a fragment that controls a navigation drawer: the host passes in the drawer layout and
 * drawer view through setup and may attach a toggle. Until setup is called, open and close do
 * nothing and isDrawerOpen reports false. Configuration changes are passed on to the toggle when
 * one is set.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import ru.britezo.traktir.waiter.layouts.InterceptDrawerLayout;

public abstract class TraktirDrawerFragment extends TraktirFragment {
    private boolean fromSavedInstanceState;
    private ActionBarDrawerToggle drawerToggle;
    protected InterceptDrawerLayout drawerLayout;
    private View drawerView;

    public boolean isFromSavedInstanceState() {
        return fromSavedInstanceState;
    }


    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
    }

    public boolean isDrawerOpen() {
        // False before setup, because the layout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public InterceptDrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when the fragment is recreated from saved state rather than created new.
        fromSavedInstanceState = savedInstanceState != null;
    }

    public void setup(View drawerContainerView, InterceptDrawerLayout drawerLayout) {
        this.drawerView = drawerContainerView;
        this.drawerLayout = drawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return this.drawerToggle;
    }

    protected ActionBar getActionBar() {
        // Requires the host activity to be an ActionBarActivity; any other host fails the cast.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Passes the change on to the toggle so it can update itself for the new
            // configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
}
