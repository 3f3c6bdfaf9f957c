package ru.britezo.traktir.waiter;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Receiver subclass that runs runServerChecker on a background thread, so onReceive returns at
 * once.
 */
public final class NetworkStateReceiver_
        extends NetworkStateReceiver {

    @Override
    void runServerChecker() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    NetworkStateReceiver_.super.runServerChecker();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
