/*
 * List adapter that shows each discount as a row with its name and value. Rows reuse recycled
 * views through a view holder kept in the view's tag. Data comes only from the list given to the
 * constructor or to setItems, since updateItems does nothing. getItemPosition maps a discount's
 * trId back to its row index.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.entity.Discount;

public class DiscountsAdapter extends TraktirBaseAdapter
{
    private List<Discount> items = null;

    public DiscountsAdapter(Context context, List<Discount> items)
    {
        super(context);

        setItems(items);
    }

    @Override
    public void updateItems()
    {
    }

    public void setItems(List<Discount> items)
    {
        // A null list is replaced by an empty one, so getCount returns 0 instead of throwing; this
        // method does not itself refresh any attached view.
        this.items = items == null ? new ArrayList<Discount>() : items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Discount getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as the id, so ids change whenever the list is replaced or
        // reordered.
        return position;
    }

    private class ViewHolder
    {
        private TextView name;
        private TextView value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;

        // Only a fresh row is inflated and given a holder; a recycled row already carries its
        // holder in the tag, so the view lookups run once per row view.
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.list_item_discount, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) rowView.findViewById(R.id.title);
            holder.value = (TextView) rowView.findViewById(R.id.value);

            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
        }

        Discount item = getItem(position);

        holder.name.setText(item.name);
        holder.value.setText(item.value);

        return rowView;
    }

    /**
     * Compares trId ignoring case and returns the index of the first match, or -1 when none
     * matches; e.g. "ab" matches a discount whose trId is "AB".
     */
    public int getItemPosition(String trId)
    {
        int result = -1;

        for (Discount item : items)
        {
            if (item.trId.equalsIgnoreCase(trId))
            {
                result = items.indexOf(item);

                break;
            }
        }

        return result;
    }
}
