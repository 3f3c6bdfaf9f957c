/*
 * Builds the navigation drawer's rows and renders them in a list. updateItems rebuilds the whole
 * list each time. It adds a person row first, then messages, locations, orders (only with order
 * permission), ready-to-ship, menu and settings, plus licence and demo rows in demo mode. Badge
 * counts are read through TraktirLogic and the content resolver at that moment, so they stay fixed
 * until updateItems runs again. getView draws position 0 with a separate person layout and every
 * other row through a ViewHolder kept in the view's tag.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.cp_queries.ShippingCountQuery;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.entity.UserPermission;
import ru.britezo.traktir.waiter.database.permissions.OrderPermission;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;

public class NavDrawerAdapter extends TraktirBaseAdapter {
    /**
     * Replaced with a new list on every updateItems call, so readers never see a half-built list
     * from an earlier rebuild.
     */
    private List<NavDrawerItem> items;


    public NavDrawerAdapter(Context context) {
        // The base adapter gets the application context, and updateItems then runs at once so the
        // list is filled before the first getCount.
        super(context.getApplicationContext());

        updateItems();
    }

    @Override
    public void updateItems() {
        TraktirLogic traktirLogic = TraktirLogic.getInstance(context);

        items = new ArrayList<>();

        NavDrawerItem item;

        // One badge variable is shared across rows, so it must be reset to an empty string before
        // any row that should show no badge.
        String badge = "";
        NavDrawerItem personItem;
        Person person = AppManager.getPerson();
        personItem = new NavDrawerItem();
        // A known person gets their name and a logout label; otherwise the title is a bracketed
        // not-authorized label with a login label. getView shows only the title for this row.
        if (person.isExist()){
            personItem.title = person.name;
            personItem.badge = "(" + context.getString(R.string.logout)+ ")";
        }else{
            personItem.title = "<" + context.getString(R.string.not_authorized) + ">";
            personItem.badge = "(" + context.getString(R.string.login)+ ")";
        }
        personItem.imgResId = R.drawable.ic_side_menu_waiter_log_out;
        personItem.contentType = TraktirFragment.CONTENT_TYPE_USER;
        items.add(personItem);

        // Counts messages in either the new or the unread status; zero leaves the badge empty,
        // which hides it in getView.
        int mesCount = traktirLogic.getMessagesCount(Message.STATUS_NEW, Message.STATUS_UNREAD);
        if (mesCount > 0) {
            badge = "" + mesCount;
        }

        item = new NavDrawerItem(context.getString(R.string.messages), badge, R.drawable.ic_side_menu_messages, TraktirFragment.CONTENT_TYPE_MESSAGES);
        items.add(item);

        badge = "";

        item = new NavDrawerItem(context.getString(R.string.locations), badge, R.drawable.ic_side_menu_places, TraktirFragment.CONTENT_TYPE_LOCATIONS);
        items.add(item);

        String selection = "orders.ord_stat!=1 and "+
                    "ord_waiter_pin_hash='" + AppManager.getPerson().pinHash + "'";

        SmartCursor c = new SmartCursor(context.getContentResolver().query(Order.CONTENT_URI, new String[]{"_id"},
                selection, null, null));
        if (c.getCount() > 0) {
            badge = "" + c.getCount();
        }
        c.close();
        UserPermission permission = AppManager.getPerson().getPermissions();
        // The count query above runs either way, but the orders row is only added when order
        // access is not NO or full access is granted.
        if (permission.ordersAccess != OrderPermission.NO || permission.fullAccess) {
            item = new NavDrawerItem(context.getString(R.string.orders), badge, R.drawable.ic_side_menu_orders, TraktirFragment.CONTENT_TYPE_ORDERS);
            items.add(item);
        }
        selection = "ord_waiter_pin_hash='"+ AppManager.getPerson().pinHash+"'";
        // The ready-to-ship count is filtered by the same pin hash. When prepare() returns false,
        // the count falls back to 0 and the badge is cleared.
        c = new SmartCursor(context.getContentResolver().query(ShippingCountQuery.CONTENT_URI, null, selection, null, null));
        int shippingCount;
        if (c.prepare()) {
            shippingCount = c.getInt(ShippingCountQuery.ITEMS_COUNT);
        } else {
            shippingCount = 0;
        }
        c.close();

        if (shippingCount > 0) {
            badge = "" + shippingCount;
        } else {
            badge = "";
        }

        item = new NavDrawerItem(context.getString(R.string.ready_to_ship), badge, R.drawable.ic_side_menu_for_serving, TraktirFragment.CONTENT_TYPE_SHIPPING);
        items.add(item);


        // Cleared so the menu, settings, licence and demo rows all carry no badge.
        badge = "";

        item = new NavDrawerItem(context.getString(R.string.menu), badge, R.drawable.ic_side_menu_food_menu, TraktirFragment.CONTENT_TYPE_PRODUCTS);
        items.add(item);

        item = new NavDrawerItem(context.getString(R.string.settings), badge, R.drawable.ic_side_menu_settings, TraktirFragment.CONTENT_TYPE_SETTINGS);
        items.add(item);

        // Each demo-mode check appends one row, so in demo mode the licence row always comes
        // before the demo row.
        if (AppManager.getPrefs().isDemoMode()) {
            item = new NavDrawerItem(context.getString(R.string.licence), badge, R.drawable.ic_licence, TraktirFragment.CONTENT_TYPE_LICENCE);
            items.add(item);
        }
        if (AppManager.getPrefs().isDemoMode()) {
            item = new NavDrawerItem(context.getString(R.string.demo), badge, R.drawable.ic_side_menu_help, TraktirFragment.CONTENT_TYPE_DEMO);
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public NavDrawerItem getItem(int index) {
        // Returns null only for an empty list; an out-of-range index on a non-empty list still
        // throws from List.get.
        return getCount() > 0 ? items.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        NavDrawerItem item = getItem(position);

        // The person row is always inflated fresh and never given a tag. That is why the branch
        // below checks getTag() as well as null before reusing convertView.
        if (position == 0) {
            rowView = inflater.inflate(R.layout.list_item_person_drawer, parent, false);
            TextView name = (TextView) rowView.findViewById(R.id.title);
            name.setText(item.title);
        } else {
            ViewHolder holder;
            if (rowView == null || rowView.getTag() == null) {
                rowView = inflater.inflate(R.layout.list_item_drawer, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                holder.badge = (TextView) rowView.findViewById(R.id.badge);
                holder.img = (ImageView) rowView.findViewById(R.id.icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.title.setText(item.title);
            // An empty badge hides the badge view with GONE; any other text, such as "3", is
            // shown.
            if (!item.badge.equals("")) {
                holder.badge.setText(item.badge);
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            holder.img.setImageResource(item.imgResId);
        }

        return rowView;
    }


    /**
     * Caches the three child views of a regular row so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public ImageView img;
        public TextView badge;
    }
}
