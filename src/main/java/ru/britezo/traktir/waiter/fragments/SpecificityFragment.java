/*
 * Base for fragments that choose specificities under a gravity budget: subclasses report their
 * total gravity and chosen items, and react when the available budget changes. The host is the
 * parent fragment, or else the activity, and it serves as GravityMonitor only if it implements
 * that interface.
 */
package ru.britezo.traktir.waiter.fragments;

import java.util.ArrayList;

import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;

public abstract class SpecificityFragment extends TraktirFragment {

    protected static final String ARG_GROUP_CODE = "group_code";
    protected static final String SAVED_ARG_GROUP_CODE = "gravity_available";

    /**
     * Returns null when the host does not implement GravityMonitor.
     */
    protected GravityMonitor getGravityMonitor() {
        Object hostParent = getHostParent();
        return hostParent
                instanceof GravityMonitor ? (GravityMonitor) hostParent : null;
    }

    public void setDefault(){
    }

    public interface GravityMonitor {
        public int getGravityAvailable();

        public void onGravityChange(String specTrId, int oldGravity, int newGravity);

        int getSavedCount(String trId);
    }

    public abstract int getGravity();

    public abstract ArrayList<ItemSpecificity> getResultSpecificities();

    public abstract void onGravityAvailableChange(int available);

}
