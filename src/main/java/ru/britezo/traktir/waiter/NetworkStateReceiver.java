/*
 * Broadcast receiver that runs ServerChecker's execute for every broadcast it gets. The
 * AndroidAnnotations @Background annotation moves that work to a background thread, so it stays
 * off onReceive's main thread.
 */
package ru.britezo.traktir.waiter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EReceiver;

import ru.britezo.traktir.waiter.server.ServerChecker;

@EReceiver
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        runServerChecker();
    }

    @Background
    void runServerChecker(){
        ServerChecker.get().execute();
    }
}
