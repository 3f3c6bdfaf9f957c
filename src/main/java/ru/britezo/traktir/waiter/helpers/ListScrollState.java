/*
 * Saves and restores the scroll position of an AbsListView as a first visible position plus the
 * pixel offset of the top child. saveState captures the live view through getListScrollState and
 * stores it in a Bundle under a key. restoreState reads it back and applies it through
 * setScrollState. The state can also travel in a Parcel as two ints in a fixed order.
 */
package ru.britezo.traktir.waiter.helpers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.Serializable;

public class ListScrollState implements Serializable, Parcelable {

    /**
     * This is the key used by the overloads that take no stateName. Save and restore must use the
     * same key.
     */
    private static final String STATE_LIST_VIEW_SCROLL = "state_list_view_scroll_default";

    protected int firstVisiblePosition = 0;
    protected int selectionFromTop = 0;

    public ListScrollState() {
    }

    /**
     * Reads the two ints in the order writeToParcel writes them. Changing one order without the
     * other swaps the values.
     */
    public ListScrollState(Parcel parcel) {
        firstVisiblePosition = parcel.readInt();
        selectionFromTop = parcel.readInt();
    }


    /**
     * A null view gives 0/0. The offset is the first child's top edge, which is negative when that
     * row is partly scrolled off. For example, it is -40 when 40 px of the row are hidden. With no
     * children the offset is 0.
     */
    public static ListScrollState getListScrollState(AbsListView listView) {
        ListScrollState lss = new ListScrollState();

        if (listView != null) {
            lss.setFirstVisiblePosition(listView.getFirstVisiblePosition());
            View topView = listView.getChildAt(0);
            lss.setSelectionFromTop((topView == null) ? 0 : topView.getTop());
        }
        return lss;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(firstVisiblePosition);
        parcel.writeInt(selectionFromTop);
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }

    public int getSelectionFromTop() {
        return selectionFromTop;
    }

    public void setSelectionFromTop(int selectionFromTop) {
        this.selectionFromTop = selectionFromTop;
    }

    /**
     * A ListView gets both the position and the pixel offset. Other AbsListViews, such as
     * GridView, get only the position, set later through a posted runnable, so the offset is lost.
     */
    public void setScrollState(final AbsListView listView) {
        if (listView instanceof ListView) {
            ((ListView) listView).setSelectionFromTop(getFirstVisiblePosition(), getSelectionFromTop());
        } else {
            setSelection(listView);
        }
    }

    private void setSelection(final AbsListView listView) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(getFirstVisiblePosition());
            }
        });
    }

    public static void restoreState(Bundle savedState, AbsListView listView) {
        // Nothing happens when there is no bundle or no saved entry. When an entry exists,
        // listView must not be null, because setScrollState uses it.
        if (savedState != null && savedState.containsKey(STATE_LIST_VIEW_SCROLL)) {
            ListScrollState lss = (ListScrollState) savedState.getSerializable(STATE_LIST_VIEW_SCROLL);
            lss.setScrollState(listView);
        }
    }

    public static void restoreState(Bundle savedState, AbsListView listView, String stateName) {
        if (savedState != null && savedState.containsKey(stateName)) {
            ListScrollState lss = (ListScrollState) savedState.getSerializable(stateName);
            lss.setScrollState(listView);
        }
    }


    /**
     * The state is stored as a Serializable, so it pairs with restoreState, which reads it with
     * getSerializable.
     */
    public static void saveState(Bundle outState, AbsListView listView) {
        outState.putSerializable(STATE_LIST_VIEW_SCROLL, getListScrollState(listView));
    }


    public static void saveState(Bundle outState, AbsListView listView, String stateName) {
        outState.putSerializable(stateName, getListScrollState(listView));
    }


    public static final Creator<ListScrollState> CREATOR = new Creator<ListScrollState>() {
        @Override
        public ListScrollState createFromParcel(Parcel parcel) {
            return new ListScrollState(parcel);
        }

        @Override
        public ListScrollState[] newArray(int size) {
            return new ListScrollState[size];
        }
    };
}
