/*
 * Lists the items of one order with product data, deletions, specificities, sync status and
 * per-row action buttons. updateItems queries an extended order-items view and folds consecutive
 * rows that share an item id into one OrderItemExtended holding its specificities. getView binds
 * each row through the set* helpers and asks TraktirLogic which buttons to show or enable.
 * Selected list positions live in mCheckedItems, which is changed by checkedItemChanged,
 * setCheckedItems and setActionMode(false), and read back through getSelectedItems. Clicks on an
 * error message are reported through Callback.
 */
package ru.britezo.traktir.waiter.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.cp_queries.OrderItemsExtendedQuery;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.ItemDeletion;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.layouts.FlowLayout;

public class OrderItemsAdapter extends TraktirBaseAdapter {

    /**
     * Read once from preferences in the constructor; guest headers appear only when this and
     * mShowGuestsSeparation are both true.
     */
    private final boolean mShowGuestsEnabled;
    private final String mCurrency;
    private List<OrderItemExtended> mItems;
    /**
     * Recomputed by each updateItems call and only used to enable the add button on every row.
     */
    private boolean isModifyOrderPossible = true;
    private long mOrderId;
    /**
     * The caller's context, kept for resources and strings while the base class holds the
     * application context.
     */
    private Context mContext;
    private boolean mShowGuestsSeparation = false;
    /**
     * Holds list positions, not item ids, so each entry means whatever item sits at that index in
     * mItems.
     */
    private ArrayList<Integer> mCheckedItems = new ArrayList<>();
    private boolean isActionMode = false;
    private Callback mListener;

    public OrderItemsAdapter(Context context, long orderId, Callback listener) {
        super(context.getApplicationContext());

        mContext = context;
        mListener = listener;
        mOrderId = orderId;

        mCurrency = TraktirLogic.getInstance(context).getCurrency();

        mShowGuestsEnabled = AppManager.getPrefs().showGuests();

        updateItems();

    }

    public boolean getActionMode() {
        return isActionMode;
    }

    /**
     * The parameter is a boxed Integer, so remove(Object) removes the value rather than the
     * element at that index. For example, unchecking position 3 removes the entry 3. Checking the
     * same position twice adds it twice.
     */
    public void checkedItemChanged(Integer position, boolean isChecked) {
        if (isChecked) {
            mCheckedItems.add(position);
        } else {
            mCheckedItems.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so highlighted rows stay until the list is redrawn.
     */
    public void clearChangedItemsSet() {
        mCheckedItems.clear();
    }

    public void setShowGuestsSeparation(boolean showGuestsSeparation) {
        mShowGuestsSeparation = showGuestsSeparation;
    }

    /**
     * Keeps only the keys whose value is true; for example {2:true, 5:false} becomes [2]. The list
     * is replaced without a redraw.
     */
    public void setCheckedItems(SparseBooleanArray checkedItems) {
        mCheckedItems = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                mCheckedItems.add(checkedItems.keyAt(i));
            }
        }
    }

    /**
     * Items come back in the order positions were checked, and a duplicated position yields the
     * same item twice.
     */
    public ArrayList<OrderItem> getSelectedItems() {
        ArrayList<OrderItem> selectedItems = new ArrayList<>();

        for (int i : mCheckedItems) {
            OrderItem item = getItem(i);
            selectedItems.add(item);
        }
        return selectedItems;
    }

    /**
     * Leaving action mode always drops the current selection.
     */
    public void setActionMode(boolean actionMode) {
        this.isActionMode = actionMode;
        if (!actionMode) {
            clearChangedItemsSet();
        }
    }

    @Override
    public void updateItems() {
        mItems = new ArrayList<>();
        TraktirLogic tLogic = TraktirLogic.getInstance(context);
        // When common specificities exist, every item gets the specificity button; otherwise only
        // products with a non-empty specificity group code get it.
        boolean commonSpecificitiesDefined = tLogic.hasCommonSpecificities();

        isModifyOrderPossible = tLogic.isModifyOrderPossible(mOrderId);

        String[] projection = new String[]{
                "ord_items.*",
                "products.prod_name",
                "products.prod_weight",
                "products.prod_unit_dem",
                "products.prod_spec_gr",
                "item_deletion.*",
                "item_spec.*",
                "spec.spec_name"
        };

        String hiddenStatuses = TextUtils.join(",", tLogic.getOrderItemHiddenStatuses());

        // Keeps items with a positive count and a status outside the hidden list, limited to this
        // adapter's order.
        String selection = "ord_items.ord_items_count>0 and " +
                "ord_items.ord_items_stat not in (" + hiddenStatuses + ") and " +
                "ord_items.ord_items_order_id=" + mOrderId;

        String sortOrderItems;
        // Sorting by guest first keeps each guest's items together for the headers in getView. The
        // last two keys keep one item's specificity rows adjacent, which the folding loop below
        // depends on.
        sortOrderItems = "ord_items_guest_id," +
                "ord_items_order_index," +
                "ord_items_uniq_id," +
                "item_spec_order_index," +
                "spec_name";

        SmartCursor c = new SmartCursor(context.getContentResolver().query(OrderItemsExtendedQuery.CONTENT_URI,
                projection, selection, null, sortOrderItems));

        // Rows come one per specificity; consecutive rows with the same item id belong to one order item
        OrderItemExtended ie = new OrderItemExtended();
        while (c.moveToNext()) {
            long itemId = c.getLong("order_item_id_column");
            // A new item starts whenever the id changes; for example, rows with item ids 7, 7, 9
            // give two items, the first with up to two specificities.
            if (ie.id != itemId) {
                // The joined row holds columns from several tables, so each entity's id is read
                // from its own named column after setBy.
                ie = (OrderItemExtended) (new OrderItemExtended().setBy(c));
                ie.id = itemId;
                ie.productName = c.getString("prod_name");
                ie.productUnitDim = c.getString("prod_unit_dem");
                ie.productWeight = c.getFloat("prod_weight");
                if (commonSpecificitiesDefined) {
                    ie.hasSpecificities = true;
                } else {
                    String sSpecGroupCode = c.getString("prod_spec_gr");
                    if (sSpecGroupCode != null && !sSpecGroupCode.isEmpty()) ie.hasSpecificities = true;
                }
                // The deletion record is taken only from the first row of each item; later rows
                // for the same item only add specificities.
                ItemDeletion itemDeletion = new ItemDeletion();
                itemDeletion.setBy(c);
                itemDeletion.id = c.getLong("item_deletion_id_column");
                ie.itemDeletion = itemDeletion;
                mItems.add(ie);
            }
            int specCount = c.getInt(c.getColumnIndex("item_spec_count"));
            // Rows whose specificity count is zero attach nothing, so an item without
            // specificities still yields exactly one entry.
            if (specCount>0) {
                ItemSpecificityExtended sp = new ItemSpecificityExtended();
                sp.setBy(c);
                sp.id = c.getLong("item_specificity_id_column");
                sp.specName = c.getString("spec_name");
                ie.specificities.add(sp);
            }
        }
        c.close();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // No bounds or null guard here, unlike getCount.
        return mItems.get(position);
    }

    public OrderItemExtended getItemExtended(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the database id of the item rather than the position.
        return getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder holder;
        rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_order_child_item, parent, false);
            holder = new ViewHolder();
            holder.servingCorner = (FrameLayout) rowView.findViewById(R.id.servingCorner);
            holder.status = (ImageView) rowView.findViewById(R.id.status);
            holder.name = (TextView) rowView.findViewById(R.id.title);
            holder.itemComment = (TextView) rowView.findViewById(R.id.itemComment);
            holder.servingOrder = (TextView) rowView.findViewById(R.id.servingOrder);
            holder.counts = (TextView) rowView.findViewById(R.id.counts);
            holder.price = (TextView) rowView.findViewById(R.id.price);
            holder.specLayout = (FlowLayout) rowView.findViewById(R.id.specificities_layout);
            holder.guestInfo = (LinearLayout) rowView.findViewById(R.id.guest_info);
            holder.guestIcon = (ImageView) rowView.findViewById(R.id.guest_icon);
            holder.guestName = (TextView) rowView.findViewById(R.id.guest_name);
            holder.error = (TextView) rowView.findViewById(R.id.error_message);
            
            holder.add = (ImageView) rowView.findViewById(R.id.buttonAdd);
            holder.specificity = (ImageView) rowView.findViewById(R.id.buttonSpecificity);
            holder.comment = (ImageView) rowView.findViewById(R.id.buttonComment);
            holder.delete = (ImageView) rowView.findViewById(R.id.buttonDelete);
            holder.shipping = (ImageView) rowView.findViewById(R.id.buttonShip);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        TraktirLogic traktirLogic = TraktirLogic.getInstance(null);
        OrderItemExtended item = getItemExtended(position);

        // A header is shown for the first row of each guest, which works because rows are sorted
        // by guest. For example, guest ids 1, 1, 2 produce headers at positions 0 and 2.
        if (mShowGuestsEnabled && mShowGuestsSeparation && (position == 0 || item.guestId != getItem(position - 1).guestId)) {
            holder.guestInfo.setVisibility(View.VISIBLE);
            Guest guest = traktirLogic.getGuestById(item.guestId, item.orderId);
            String guestTypeUrl = traktirLogic.getGuestTypeById(guest.typeId).url;
            ImageLoader.getInstance().displayImage(guestTypeUrl, holder.guestIcon, AppManager.getDisplayImageOptions(), null);
            setGuestName(holder.guestName, guest.name);

        } else {
            holder.guestInfo.setVisibility(View.GONE);
        }

        setStatus(holder.status, item);
        setError(holder.error, item);
        // The item is stored in the tag so the click reports the item of the current binding even
        // after the view is recycled. The message is hidden locally before the listener is told.
        holder.error.setTag(item);
        holder.error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onErrorMessageClick((OrderItem) v.getTag());
                }
            }
        });
        setName(holder.name, item);
        setCount(holder.counts, item);
        setComment(holder.itemComment, item);
        // INVISIBLE keeps the corner's space in the layout, so rows stay aligned whether or not
        // the item can be modified.
        holder.servingCorner.setVisibility(traktirLogic.isModifyItemPossible(item) ? View.VISIBLE : View.INVISIBLE);
        holder.servingOrder.setText(Long.toString(item.getServingOrder()));

        setPrice(holder.price, item);
        setSpecificities(holder.specLayout, item);

        // Checked positions are highlighted; other rows are set to white explicitly so recycled
        // views lose an old highlight.
        if (mCheckedItems.contains(position)) {
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.primary_light_color));
        } else {
            rowView.setBackgroundColor(0xFFFFFFFF);
        }
        
        holder.delete.setVisibility(traktirLogic.isDeleteItemPossible(item) ? View.VISIBLE : View.GONE);
        boolean isItemEditable = traktirLogic.isModifyItemPossible(item);
        // The specificity button depends on the item having specificities but is disabled when the
        // item cannot be edited. The comment button, by contrast, is removed entirely.
        holder.specificity.setVisibility(item.hasSpecificities ? View.VISIBLE : View.GONE);
        holder.specificity.setEnabled(isItemEditable);
        if (isItemEditable) holder.comment.setVisibility(View.VISIBLE);
        else holder.comment.setVisibility(View.GONE);
        holder.shipping.setVisibility(traktirLogic.isItemShippedPossible(item) ? View.VISIBLE : View.GONE);

        // Depends on the whole order as of the last updateItems, not on this row's item.
        holder.add.setEnabled(isModifyOrderPossible);

        return rowView;
    }

    private void setComment(TextView itemComment, OrderItemExtended item) {
        // A null or empty comment hides the view, so recycled rows never show stale text.
        if (TextUtils.isEmpty(item.comment)) {
            itemComment.setVisibility(View.GONE);
        } else {
            itemComment.setVisibility(View.VISIBLE);
            itemComment.setText(item.comment);
        }
    }

    private void setGuestName(final TextView guestNameView, String name) {

        guestNameView.setText(name);
    }

    /**
     * Установка цены
     *
     * @param priceTextView TextView, куда выводится цена
     * @param item          Позиция заказа
     */
    private void setPrice(TextView priceTextView, OrderItemExtended item) {
        // The line total is count times unit price, formatted with "%.2f" and followed by the
        // currency; for example, 2 × 150.5 gives "301.00" plus the currency.
        priceTextView.setText(AppManager.floatFormatting(item.count * item.price, "%.2f") + " " + mCurrency);
        priceTextView.setTag(item);
    }

    /**
     * Установка сообщения об ошибке, если таковая имеется при попытке отправить позицию на траткирский сервер
     *
     * @param errorTextView TextView, куда выводится текст ошибки
     * @param item          Позиция заказа
     */
    private void setError(TextView errorTextView, OrderItemExtended item) {
        // Only STATUS_SYNC_ERROR shows the message: the sync info, then the repeat-sync hint.
        if (item.syncStatus == OrderItem.STATUS_SYNC_ERROR) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(item.getSyncInfo() + ". " + mContext.getString(R.string.repeat_sync));
        } else {
            errorTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Проверяет возможно ли редактирование успорядочивания (запоминания) выдачи
     *
     * @param item Позиция заказа, выдачу которой пытаемся отредактировать
     * @return true - редактирование возможно, false - редактирование невозможно
     */
    private boolean changeServingOrderPossible(OrderItem item) {
        int status = item.status;
        // True only for the STATUS_TRAKTIR_NA and STATUS_VIRTUAL statuses.
        return status == OrderItem.STATUS_TRAKTIR_NA || status == OrderItem.STATUS_VIRTUAL;
    }

    /**
     * Установка иконки состояния отправки позиции заказа на траткирский сервер
     *
     * @param image иконка
     * @param item  позиция заказа
     */
    private void setStatus(final ImageView image, OrderItem item) {
        image.setTag(item);
        // Zero means no icon: any status not listed below hides the view. Not-for-sale and
        // stop-list share one icon.
        int imageId = 0;
        int status = item.status;

        switch (status) {
            case OrderItem.STATUS_POSTED:
                imageId = R.drawable.ic_status_traktir_wait;
                break;
            case OrderItem.STATUS_TRAKTIR:
                imageId = R.drawable.ic_status_traktir_done;
                break;
            case OrderItem.STATUS_MARK_PRINTED:
                imageId = R.drawable.ic_status_wait;
                break;
            case OrderItem.STATUS_READY:
                imageId = R.drawable.ic_status_done;
                break;
            case OrderItem.STATUS_SHIPPED:
                imageId = R.drawable.ic_status_served;
                break;
            case OrderItem.STATUS_CANCELED:
                imageId = R.drawable.ic_status_traktir_cancel;
                break;
            case OrderItem.STATUS_TRAKTIR_NA:
                imageId = R.drawable.ic_status_traktir_error;
                break;
            case OrderItem.STATUS_NOT_FOR_SALE:
                imageId = R.drawable.ic_status_stop_list;
                break;
            case OrderItem.STATUS_STOP_LIST:
                imageId = R.drawable.ic_status_stop_list;
                break;
            case OrderItem.STATUS_ERROR:
                imageId = R.drawable.ic_status_error;
                break;
            default:
                break;
        }
        if (imageId > 0) {
            image.setImageResource(imageId);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Вывод количества позиции
     *
     * @param countsTextView TextView, куда выводится количество
     * @param item           Позиция заказа
     */
    private void setCount(TextView countsTextView, OrderItemExtended item) {
        countsTextView.setText(AppManager.floatFormatting( item.count));
    }

    /**
     * Вывод названия продукта и количества удаленных продуктов
     *
     * @param nameTextView TextView, куда выводится наименование продукта
     * @param item         Позиция заказа
     */
    private void setName(TextView nameTextView, OrderItemExtended item) {
        String title = item.productName;
        if (!TextUtils.isEmpty(item.productUnitDim)) {
            title += " (" + item.productUnitDim + ")";
        }
        // A positive deleted count is put on its own line above the name. For example, 2 deleted
        // gives the deleted-items label, "2", a line break, then "name (unit)".
        if (item.itemDeletion.count > 0) {
            title = context.getString(R.string.deleted_items) + " " + AppManager.floatFormatting(item.itemDeletion.count) + "\n" + title;
        }
        nameTextView.setText(title);
        // Blocked items get the stop-list icon on the left; passing 0 clears an icon left on a
        // recycled view.
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(item.blocked?R.drawable.ic_status_stop_list:0,0,0,0);
    }

    /**
     * Вывод специфичностей
     *
     * @param specificityLayout контейнер, куда вызводятся специфичности
     * @param item              позиция заказа
     */
    private void setSpecificities(FlowLayout specificityLayout, OrderItemExtended item) {

        if (item.hasSpecificities) {
            // Old chips are removed only in this branch; without specificities the whole layout is
            // hidden instead.
            specificityLayout.removeAllViews();
            for (ItemSpecificity specificity : item.specificities) {
                View view = inflater.inflate(R.layout.specificity_item_title, null);
                TextView textViewSpec = (TextView) view.findViewById(R.id.specificity);
                // A count above one adds a multiplier, so a count of 3 shows as "name x 3"; a
                // count of one shows the name alone.
                String counts = specificity.count > 1 ? " x " + specificity.count : "";
                String title = "";
                // Only the extended type carries a name, so a plain ItemSpecificity would show
                // just its count suffix.
                if (specificity instanceof ItemSpecificityExtended) {
                    title = ((ItemSpecificityExtended) specificity).specName;
                }
                textViewSpec.setText(title + counts);
                textViewSpec.setTag(item);
                specificityLayout.addView(view);
            }
            specificityLayout.setVisibility(View.VISIBLE);
        } else {
            specificityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the product id of every listed item; repeated products collapse into one entry.
     */
    public HashSet<String> getUniqueProductsId() {

        HashSet<String> res = new HashSet<>();
        for (OrderItemExtended item : mItems) {
            res.add(item.productId);
        }
        return res;
    }

    private class ViewHolder {
        TextView error;
        ImageView status;
        TextView name;
        TextView itemComment;
        TextView servingOrder;
        FrameLayout servingCorner;
        TextView counts;
        TextView price;
        FlowLayout specLayout;
        LinearLayout guestInfo;
        ImageView guestIcon;
        TextView guestName;
        ImageView add;
        ImageView comment;
        ImageView specificity;
        ImageView delete;
        ImageView shipping;
    }

    /**
     * Implemented by the screen that hosts the list to react when the user taps an item's
     * sync-error message.
     */
    public interface Callback {
        void onErrorMessageClick(OrderItem item);
    }

    /**
     * An OrderItem extended with the product fields from the join, and a flag that decides whether
     * the specificity button and chips appear.
     */
    private class OrderItemExtended extends OrderItem {
        public String productName;
        public String productUnitDim;
        public float productWeight;
        public boolean hasSpecificities;
    }

    /**
     * Carries the specificity name joined from the spec table, which setSpecificities uses as the
     * chip title.
     */
    private class ItemSpecificityExtended extends ItemSpecificity {
        public String specName;
    }

}
