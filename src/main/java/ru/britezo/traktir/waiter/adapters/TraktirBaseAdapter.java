/*
 * Base for list adapters that reload their data through updateItems and then notify the list.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class TraktirBaseAdapter extends BaseAdapter {
	
	protected Context context;
	protected LayoutInflater inflater;

	protected TraktirBaseAdapter(Context context) {
		// Keeps the application context, while the inflater uses the context passed in.
		this.context = context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
	}

	public abstract void updateItems();
	
	public void update() {
		updateItems();
		notifyDataSetChanged();
	}
}
