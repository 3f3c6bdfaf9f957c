/*
 * Lists open orders, each with its table number, location name, summed total and a status color,
 * and rebuilds that list only when updateItems runs. The location and waiter filters are plain
 * fields, so a change to them shows only after the next updateItems call. updateItems sends one
 * raw SQL statement through the content resolver. It first groups order items per order, summing
 * the totals of items in the total-counting statuses and counting items whose sync status still
 * needs syncing, then joins those figures back to orders and locations, newest first. getView
 * reuses rows through a ViewHolder and fills them from the extra fields of OrderExtended.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.cp_queries.RawQuery;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.helpers.Utils;

public class OrdersAdapter extends TraktirBaseAdapter {

    /**
     * Only a positive id filters: updateItems adds the location condition when the value is above
     * zero, so 0 (as set by disableFilterParent) or a negative id shows every location.
     */
    public void setFilterParent(long parentId) {
        filterLocationId = parentId;
    }

    public void disableFilterParent() {
        filterLocationId = 0;
    }

    public long getFilterParent() {
        return filterLocationId;
    }

    /**
     * A null or empty hash turns the waiter filter off, because updateItems skips the condition
     * when TextUtils.isEmpty is true.
     */
    public void setFilterWaiter(String waiterPinHash) {
        filterWaiterPinHash = waiterPinHash;
    }

    public void disableFilterWaiter() {
        filterWaiterPinHash = null;
    }

    public String getFilterWaiter() {
        return filterWaiterPinHash;
    }

    private long filterLocationId;
    private String filterWaiterPinHash;
    /**
     * Stays null until the first updateItems call; getCount guards against that, but getItem does
     * not.
     */
    private List<OrderExtended> items;
    private final String mCurrency;

    public interface ClickOrderListener {
    }

    private ClickOrderListener listener;

    /**
     * Builds a new list typed as Order, so callers can change the list without touching the
     * adapter's own, while the Order objects themselves are the ones the adapter holds.
     */
    public List<Order> getItems() {
        List<Order> orders = new ArrayList<Order>(items.size());
        for (Order order : items) {
            orders.add(order);
        }
        return orders;
    }

    public OrdersAdapter(Context context, ClickOrderListener listener) {
        // The adapter keeps the application context, not the context the caller passed in.
        super(context.getApplicationContext());
        this.listener = listener;

        // The currency is read once here, so rows keep this symbol for the adapter's lifetime.
        mCurrency = TraktirLogic.getInstance(context).getCurrency();
    }

    @Override
    public void updateItems() {
        // Each call starts from an empty list, so rows from the previous load are dropped even if
        // the query returns nothing.
        items = new ArrayList<OrderExtended>();
        TraktirLogic traktirLogic = TraktirLogic.getInstance(context);
        // The statuses are joined into an SQL IN list; for statuses 2 and 3 this gives
        // "ord_items.ord_items_stat in (2,3)".
        final String itemInCalcsTotalStatuses = "ord_items.ord_items_stat in (" + TextUtils.join(",", traktirLogic.getOrderItemTotalStatuses()) + ")";
        final String itemInSyncRequiredStatuses = "ord_items." + new OrderItem().getColumnSyncStatus() + " in (" + Utils.join(traktirLogic.getSyncRequiredStatuses(), ",") + ")";
        // Orders with status 1 are always left out, whatever filters are set.
        String selection = "orders.ord_stat != 1";
        if (filterLocationId > 0) {
            selection += " and ord_loc_id=" + filterLocationId;
        }
        if(!TextUtils.isEmpty(filterWaiterPinHash)) {
            // sqlEscapeString wraps the hash in single quotes and doubles any quote inside it, so
            // the hash enters the query as one string literal.
            selection +=" and ord_waiter_pin_hash="+DatabaseUtils.sqlEscapeString(filterWaiterPinHash);
        }
        final String TABLE_NAME_ORDERS_TOTAL = "custom_table_orders_with_total";
        final String REQ_SYNC_COUNT = "custom_table_orders_with_total";
        // Because of the left join, an order with no items still yields one row whose item columns
        // are null; each CASE then falls to 0, so that order gets a total of 0 and a sync count of
        // 0.
        final String sqlOrdersTotal = "select sum(case when "+itemInCalcsTotalStatuses+" then ord_items.ord_items_total else 0 end) as ord_items_total,sum(case when "+itemInSyncRequiredStatuses+" then 1  else 0 end) as "+REQ_SYNC_COUNT+",orders._id as _id from orders left join ord_items on orders._id=ord_items.ord_items_order_id where " + selection + " group by orders._id";
        // The outer query takes every orders column plus the two sums, and ifnull turns a missing
        // location into an empty name.
        final String sql = "select orders.*,"+TABLE_NAME_ORDERS_TOTAL+".ord_items_total as ord_items_total,"+TABLE_NAME_ORDERS_TOTAL+"."+REQ_SYNC_COUNT+" as "+REQ_SYNC_COUNT+",ifnull(locations.loc_name,'') as loc_name from (" + sqlOrdersTotal+ ") as " +TABLE_NAME_ORDERS_TOTAL+ " inner join orders on "+TABLE_NAME_ORDERS_TOTAL+"._id=orders._id left join locations on orders.ord_loc_id=locations.loc_tr_id order by orders.ord_date desc";
        // The whole SQL text goes in the selection argument of the RawQuery URI, with no
        // projection, arguments or sort order.
        SmartCursor cur = new SmartCursor(context.getContentResolver().query(RawQuery.CONTENT_URI, null, sql, null, null));
        while (cur.moveToNext()) {
            // setBy fills the inherited Order fields from the cursor; the three aggregate columns
            // are then copied into the extra fields.
            OrderExtended item = (OrderExtended) new OrderExtended().setBy(cur);
            item.locationName = cur.getString("loc_name");
            item.total = cur.getFloat("ord_items_total");
            // A count above zero turns the table number red in setStatus.
            item.newItemsCount = cur.getInt(REQ_SYNC_COUNT);
            items.add(item);
        }
        cur.close();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Order getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // A new row is inflated when nothing is recycled or the recycled view carries no holder
        // tag.
        if (rowView == null || rowView.getTag() == null) {
            rowView = inflater.inflate(R.layout.list_item_order, parent, false);
            holder = new ViewHolder();
            holder.tableNumber = (TextView) rowView.findViewById(R.id.table_number);
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.dopInfo = (TextView) rowView.findViewById(R.id.dop_info);
            holder.total = (TextView) rowView.findViewById(R.id.order_time);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        OrderExtended item = (OrderExtended) getItem(position);
        // The square shows the order's location value as a number, while the title shows the
        // joined location name.
        holder.tableNumber.setText(Long.toString(item.location));
        setTitle(holder.title, item);
        setTotal(holder.total, item);
        setDopInfo(holder.dopInfo, item);
        setStatus(holder.tableNumber, item);
        return rowView;
    }

    private void setStatus(TextView tableNumber, OrderExtended item) {

        // Pending sync takes precedence: any unsynced item gives red, even for an order at or past
        // STATUS_PRIOR_CHECK, which otherwise gives yellow; all other orders are dark.
        if (item.newItemsCount > 0) {
            tableNumber.setBackgroundResource(R.color.primary_red_color);
        } else {
            if (item.status >= Order.STATUS_PRIOR_CHECK) {
                tableNumber.setBackgroundResource(R.color.primary_yellow_color);
            } else {
                tableNumber.setBackgroundResource(R.color.primary_dark_color);
            }
        }


    }

    private void setTotal(TextView total, OrderExtended item) {

        // The total is formatted by AppManager.floatFormatting and followed by a space and the
        // currency read in the constructor.
        total.setText(AppManager.floatFormatting(item.total) + " " + mCurrency);
    }

    private void setTitle(TextView title, OrderExtended item) {
        title.setText(item.locationName);
    }

    private void setDopInfo(TextView dopInfo, OrderExtended item) {
        String orderTitle;
        // An order with a positive trId is shown as "№" plus that id; otherwise the new_order text
        // is shown with servId in parentheses.
        if (item.trId >0){
            orderTitle ="№"+item.trId;
        }else {
            orderTitle = context.getString(R.string.new_order)+"("+item.servId+")";
        }

        // The waiter is looked up by pin hash again on every bind of the row.
        Person waiter = TraktirLogic.getInstance(null).getPersonByPinHash(item.waiterPinHash);
        dopInfo.setText(item.getTime() + " | " + orderTitle+" | "+waiter.name);
    }

    private class ViewHolder {
        public TextView tableNumber;
        public TextView title;
        public TextView dopInfo;
        public TextView total;
    }

    /**
     * Adds the fields that the aggregate query supplies beyond the columns of orders; each is
     * filled only in updateItems.
     */
    private class OrderExtended extends Order {

        private OrderExtended() {

        }

        public String locationName = "";
        public float total = 0;
        public int newItemsCount = 0;
    }
}
