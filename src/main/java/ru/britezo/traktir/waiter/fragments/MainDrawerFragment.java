package ru.britezo.traktir.waiter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.NavDrawerAdapter;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.layouts.InterceptDrawerLayout;

/**
 * Side menu of MainActivity: the person row and the sections of NavDrawerAdapter. A tap hands the
 * row's content type to the host and closes the drawer. The drawer opens by itself until the user
 * has opened it once.
 */
@EFragment(R.layout.fragment_main_drawer)
public class MainDrawerFragment extends TraktirDrawerFragment {

    @ViewById(R.id.drawer_list)
    ListView mDrawerList;

    private NavDrawerAdapter mAdapter;

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavDrawerCallback {
        void onNavItemSelected(int contentType);

        MainDrawerFragment_ getNavDrawerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Badges and the person row follow the data, the login and new messages.
        BroadcastManager.registerLocalReceiver(broadcastReceiver,
                "broadcast_database_updated",
                "broadcast_user_authorized",
                "broadcast_user_bind",
                "broadcast_new_messages_received");
    }

    @Override
    public void onDestroy() {
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @AfterViews
    void initList() {
        mAdapter = new NavDrawerAdapter(getActivity());
        mDrawerList.setAdapter(mAdapter);
    }

    @ItemClick(R.id.drawer_list)
    void onDrawerItemClick(NavDrawerItem item) {
        Object parent = getHostParent();
        if (parent instanceof NavDrawerCallback) {
            ((NavDrawerCallback) parent).onNavItemSelected(item.getContentType());
        }
        closeDrawer();
    }

    /**
     * Besides storing the views, makes the drawer toggle of the action bar. A drawer the user has
     * never opened is opened here, except when the activity is being recreated.
     */
    @Override
    public void setup(View drawerContainerView, InterceptDrawerLayout drawerLayout) {
        super.setup(drawerContainerView, drawerLayout);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                if (!AppManager.getPrefs().isUserLearnedDrawer()) {
                    AppManager.getPrefs().setUserLearnedDrawer(true);
                }
                // The host shows its menu only while the drawer is closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        if (!AppManager.getPrefs().isUserLearnedDrawer() && !isFromSavedInstanceState()) {
            drawerLayout.openDrawer(drawerContainerView);
        }

        // The indicator state is synced once the layout has been restored.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
        setDrawerToggle(drawerToggle);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.update();
            }
        }
    };
}
