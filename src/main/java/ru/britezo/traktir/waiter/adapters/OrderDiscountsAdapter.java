/*
 * Shows a list of order discounts as name and value rows. The constructor copies the given list
 * into the adapter's own ArrayList, and updateItems does nothing, so the rows only change when a
 * new adapter is built. getView reuses convertView through a ViewHolder stored in its tag.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.entity.OrderDiscount;

public class OrderDiscountsAdapter extends TraktirBaseAdapter {
    private List<OrderDiscount> items = new ArrayList<>();


    public OrderDiscountsAdapter(Context context, List<OrderDiscount> items) {
        super(context);
        // A null list leaves the adapter empty instead of failing in addAll.
        if (items!=null)
            this.items.addAll(items);
    }

    @Override
    public void updateItems() {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderDiscount getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // Only a null convertView is inflated; any reused view is assumed to carry the ViewHolder
        // set below, because this adapter only ever produces one row layout.
        if (rowView==null) {
            rowView = inflater.inflate(R.layout.list_item_discount, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.title);
            holder.value = (TextView) rowView.findViewById(R.id.value);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        OrderDiscount item = getItem(position);

        holder.name.setText(item.name);
        holder.value.setText(item.value);

        return rowView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView value;
    }
}
