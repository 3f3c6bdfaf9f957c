/*
 * Feeds a spinner that chooses whose orders to show. updateItems always places the current person
 * first under the my_orders label, then an empty Person labelled orders_all, then every other
 * person sorted by pers_name. Both the closed spinner and its drop-down rows are built by
 * getCustomView, and only drop-down rows get fixed colors. getItemPosition maps a pin hash back to
 * a position in this order.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.entity.Person;

public class PersonsAdapter extends TraktirBaseAdapter {



    private List<Person> items;



    public PersonsAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateItems() {
        items = new ArrayList<Person>();
        // The current person is excluded by id here because it is added separately at the top of
        // the list.
        SmartCursor cursor = new SmartCursor(context.getContentResolver().query(Person.CONTENT_URI, null, "_id!=" + AppManager.getPerson().id, null, "pers_name"));


        // The my_orders label is set on a new Person filled from the current one.
        Person currentPerson = new Person().setBy(AppManager.getPerson());
        currentPerson.name = context.getString(R.string.my_orders);
        items.add(currentPerson);

        // This entry has only a name set, so its position (1) marks the choice of all orders.
        Person personAll = new Person();
        personAll.name = context.getString(R.string.orders_all);

        items.add(personAll);

        while (cursor.moveToNext()) {
            items.add(new Person().setBy(cursor));
        }
        cursor.close();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Person getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    private View getCustomView(int position, View convertView,
                               ViewGroup parent, boolean asDropDown) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(android.R.id.text1);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Drop-down rows get a fixed light-blue text color on a white background, while the closed
        // spinner keeps the layout's own colors.
        if (asDropDown) {
            holder.name.setTextColor(Color.rgb(0, 195, 236));
            holder.name.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        holder.name.setText(getItem(position).name);


        return rowView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        return getCustomView(pos, convertView, parent, false);
    }

    private class ViewHolder {
        public TextView name;

    }


    /**
     * Returns the position of the first person whose pin hash matches, ignoring case, or 0 when
     * none matches, which is the current person's entry.
     */
    public int getItemPosition(String personPinHash) {
        int index =0;
        for(Person person:items) {
            if(person.pinHash.equalsIgnoreCase(personPinHash)) {
                index = items.indexOf(person);
                break;
            }
        }
        return index;
    }
}
