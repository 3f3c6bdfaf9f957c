/*
 * Holds whether the server connection is enabled and how long a request took; both values are set
 * in the constructor and only read through getters.
 */
package ru.britezo.traktir.waiter.events;

public class ServerConnectionEvent {
    private boolean mConnectionEnabled = true;
    private long mRequestDuration = 0;

    public ServerConnectionEvent(final boolean connectionEnabled, final long requestDuration) {
        mConnectionEnabled = connectionEnabled;
        mRequestDuration = requestDuration;
    }

    public boolean isConnectionEnabled() {
        return mConnectionEnabled;
    }

    public long getRequestDuration() {
        return mRequestDuration;
    }
}
