/*
 * A SearchView that tells an optional listener when its action view collapses. The listener runs
 * before SearchView's own collapse handling.
 */
package ru.britezo.traktir.waiter.helpers;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

public class TraktirSearchView extends SearchView {

    public interface OnActionViewCollapsed {
        void onCollapsed();
    }

    /**
     * Null means no callback. Setting a new listener replaces the old one.
     */
    private OnActionViewCollapsed collapseListener;

    public TraktirSearchView(Context context) {
        super(context);
    }

    public TraktirSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionViewCollapsed(OnActionViewCollapsed collapseListener) {
        this.collapseListener = collapseListener;
    }

    @Override
    public void onActionViewCollapsed() {
        if (collapseListener != null) collapseListener.onCollapsed();
        super.onActionViewCollapsed();
    }
}
