/*
 * Base for expandable list adapters that gives subclasses a context and a layout inflater, and
 * whose update() reloads data through the subclass's updateItems and then notifies the attached
 * views.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

public abstract class ExpandableTraktirBaseAdapter extends BaseExpandableListAdapter
{
    protected Context context;
    protected LayoutInflater inflater;

    protected abstract void updateItems();

    protected ExpandableTraktirBaseAdapter(Context context)
    {
        // The application context is kept rather than the given one, while the inflater is still
        // built from the context that was passed in.
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
    }

    public void update()
    {
        updateItems();

        notifyDataSetChanged();
    }
}
