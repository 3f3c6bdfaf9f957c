/*
 * Loads a waiter's unblocked order items from the shipping content provider and shows them as one
 * list, where each order header row is followed by its item rows. updateItems flattens the joined
 * cursor rows into the shared items list, and getView renders each entry with one of two layouts,
 * chosen by whether the entry is an Order. setWaiterPinHash must be called before updating,
 * because the query filters on that hash; the base class update then reloads the list and notifies
 * it. remove and insert edit the same list in place and refresh the view.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.ShippingOrdersQuery;
import ru.britezo.traktir.waiter.database.entity.Entity;
import ru.britezo.traktir.waiter.database.entity.ItemSpecificity;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.layouts.FlowLayout;

public class ShippingAdapter extends TraktirBaseAdapter {

	/**
	 * Flat list mixing OrderExtended headers and OrderItemExtended rows in display order; it stays
	 * null until the first updateItems, and getCount treats that as empty.
	 */
	private List<Entity> items;
	/**
	 * Set through setWaiterPinHash; String.valueOf in the query turns a null value into the text
	 * null before escaping.
	 */
	private String waiterPinHash;
	
	public ShippingAdapter(Context context) {
		super(context);
		
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void updateItems() {
		// A fresh list is built on each reload, so earlier remove or insert edits are dropped.
		items = new ArrayList<Entity>();

		String[] columns = { 
				"orders.*", 
				"locations.loc_name", 
				"products.prod_name", 
				"products.prod_weight", 
				"products.prod_unit_dem",
				"spec.spec_name",
				"ord_items.*",
				"item_spec.*"};

		// Keeps only items of this waiter's orders that are not blocked; sqlEscapeString quotes
		// the hash so it is embedded as a SQL literal.
		String selection = "ord_waiter_pin_hash=" + DatabaseUtils.sqlEscapeString(String.valueOf(waiterPinHash))
				+ " and ord_items_blocked=0";

		SmartCursor cur = new SmartCursor(context.getContentResolver()
				.query(ShippingOrdersQuery.CONTENT_URI, columns, selection, null, null));
		
		// Rows are joined order/item/specificity records; group them into order headers followed by their items
		OrderExtended order = new OrderExtended();
		OrderItemExtended item = new OrderItemExtended();
		while (cur.moveToNext()) {
			long orderId = cur.getLong("order_id_special");
			// A new header is emitted only when the order id differs from the previous row's, so
			// the provider must return all rows of one order consecutively, or that order appears
			// as several headers.
			if (order.id != orderId) {
				order = (OrderExtended)new OrderExtended().setBy(cur);
				order.id = orderId;
				order.locationName = cur.getString("loc_name");
				items.add(order);
			}

			String itemUID = cur.getString("ord_items_uniq_id", null);
			// A row with an empty item id adds no item. A repeated id, compared case-insensitively
			// with the last item, reuses that item, so several specificity rows of one item fold
			// into it.
			if (!TextUtils.isEmpty(itemUID) && !item.uniqId.equalsIgnoreCase(itemUID)) {
				item = (OrderItemExtended)new OrderItemExtended().setBy(cur); 
				item.productName = cur.getString("prod_name");
				item.productUnitDim = cur.getString("prod_unit_dem");
				item.productWeight = cur.getFloat("prod_weight");
				items.add(item);
			}

			// Each row with a nonzero item_spec_count carries one specificity, attached to the
			// most recent item; three rows for item A with specificities S1, S2 and S3 give one
			// item row holding three specificities.
			if (cur.getInt("item_spec_count") > 0) {
				ItemSpecExtended specificity = (ItemSpecExtended)new ItemSpecExtended()
						.setBy(cur);
				specificity.specName = cur.getString("spec_name");
				item.specificities.add(specificity);
			}
		}

		cur.close();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Entity getItem(int position) {
		Entity item = null;
		// Positions at or past the end yield null instead of throwing.
		if (position < items.size()) {
			item = items.get(position);
		} 
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift after remove or insert.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolderOrder holderOrder = null;
		ViewHolderOrderItem holderOrderItem = null;
		Entity item = getItem(position);
		boolean isOrder = isOrder(item);

		// A recycled row always comes from the same view type as this position, as reported by
		// getItemViewType, so the tag cast below matches the holder class built here.
		if (rowView == null) {
			if (isOrder) {
				holderOrder = new ViewHolderOrder();
				rowView = inflater.inflate(R.layout.list_item_shipping_group, parent, false);
				holderOrder.title = (TextView)rowView.findViewById(R.id.title);
				holderOrder.time = (TextView)rowView.findViewById(R.id.order_time);
				rowView.setTag(holderOrder);
			} else {
				holderOrderItem = new ViewHolderOrderItem();
				rowView = inflater.inflate(R.layout.list_item_shipping, parent, false);
				holderOrderItem.status = (ImageView)rowView.findViewById(R.id.status);
				holderOrderItem.name = (TextView)rowView.findViewById(R.id.title);
				holderOrderItem.counts = (TextView)rowView.findViewById(R.id.counts);
				holderOrderItem.counts.setEnabled(false);
				holderOrderItem.specLayout = (FlowLayout)rowView.findViewById(R.id.specificities_layout);
				holderOrderItem.error = (TextView)rowView.findViewById(R.id.error);
				// The error line starts hidden, and nothing in this adapter shows it.
				holderOrderItem.error.setVisibility(View.GONE);
				rowView.setTag(holderOrderItem);
			}
		} else {
			if (isOrder) {
				holderOrder = (ViewHolderOrder)rowView.getTag();
			} else {
				holderOrderItem = (ViewHolderOrderItem) rowView.getTag();
			}
		}
		
		if (isOrder) {
			setOrderTitle(holderOrder.title, (OrderExtended)item);
			holderOrder.time.setText(((OrderExtended)item).getTime());
		} else {
			setStatus(holderOrderItem.status, (OrderItemExtended)item);
			setName(holderOrderItem.name, (OrderItemExtended)item);
			setCount(holderOrderItem.counts, (OrderItemExtended)item);
			setSpecificities(holderOrderItem.specLayout, (OrderItemExtended)item);
		}

		return rowView;
	}

	private void setOrderTitle(TextView title, OrderExtended item) {
		String orderTitle;
		// For example, trId 42 gives №42. With trId 0 and servId 7 the title is the new_order
		// string followed by (7). The location name is prefixed with a bar, as in Hall | №42.
		if (item.trId > 0) {
			orderTitle = "№" + item.trId;
		} else {
			orderTitle = context.getString(R.string.new_order) + "(" + item.servId + ")";
		}
		title.setText(item.locationName + " | " + orderTitle);
	}

	private void setStatus(ImageView status, OrderItem item) {
		int imageId = 0;
		// Only the printed and ready statuses have icons; any other status hides the image, so a
		// recycled row does not keep an old icon.
		switch (item.status) {
			case OrderItem.STATUS_MARK_PRINTED:
				imageId = R.drawable.ic_status_wait;
				break;
			case OrderItem.STATUS_READY:
				imageId = R.drawable.ic_status_done;
				break;
		}

		if (imageId > 0) {
			status.setImageResource(imageId);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}
	}

	private void setCount(TextView countsTextView, OrderItemExtended item) {
		countsTextView.setText(AppManager.floatFormatting(item.count));
	}

	private void setName(TextView nameTextView, OrderItemExtended item) {
		nameTextView.setText(item.toString());
	}
	
	private void setSpecificities(FlowLayout container, OrderItemExtended item) {
		// Children are cleared only when there is something to show; an empty list just hides the
		// container, with its old children still inside.
		if (item.specificities.size() > 0) {
			container.removeAllViews();

			for (ItemSpecificity specificity : item.specificities) {
				View specLayout = inflater.inflate(R.layout.specificity_item_title, null);
				TextView textViewSpec = (TextView) specLayout.findViewById(R.id.specificity);
				// A count of 3 renders as Name x 3; a count of 1 or less shows only the name.
				String countSuffix = specificity.count > 1 ? " x " + specificity.count : "";
				String specName = ((ItemSpecExtended)specificity).specName;
				textViewSpec.setText(specName + countSuffix);
				textViewSpec.setTag(item);
				container.addView(specLayout);
			}

			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	private class ViewHolderOrderItem {
		ImageView status;
		TextView name;
		TextView price;
		TextView counts;
		FlowLayout specLayout;
		TextView error;
	}
	
	private class ViewHolderOrder {
		public TextView title;
		public TextView time;
	}
	
	private class OrderExtended extends Order {
		public String locationName;
	}
	
	private class OrderItemExtended extends OrderItem {
		public String productName;
		public float productWeight;
		public String productUnitDim;
		
		@Override
		public String toString() {
			// Weight 0.5 with unit kg gives Soup (0.5 kg), with the weight formatted by
			// AppManager.floatFormatting. With no weight but a unit the result is Soup (kg); with
			// neither, just the name.
			String title = productName;
			if (productWeight > 0) {
				title += " (" + AppManager.floatFormatting(productWeight) + " " + productUnitDim + ")";
			} else if (!TextUtils.isEmpty(productUnitDim)) {
				title += " (" + productUnitDim + ")";
			}
			return title;
		}
	}

	private class ItemSpecExtended extends ItemSpecificity {
		public String specName;
	}
	
	public void setWaiterPinHash(String waiterPinHash) {
		this.waiterPinHash = waiterPinHash;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, matching the 0 for orders and 1 for items from getItemViewType, so ListView
		// never hands an item row to an order position.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isOrder(getItem(position)) ? 0 : 1;
	}
	
	public boolean isOrder(Entity item) {
		return item instanceof Order;
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	public void insert(int position, Object item) {
		// The cast throws ClassCastException for anything other than an Entity; the view refreshes
		// at once.
		items.add(position, (Entity) item);
		notifyDataSetChanged();
	}
}
