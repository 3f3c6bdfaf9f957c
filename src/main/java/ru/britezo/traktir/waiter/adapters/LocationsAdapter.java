/*
 * Lists location rows, both group rows and ordinary rows, each with counts taken from its open
 * orders, using one raw SQL query sent through the content resolver. updateItems reloads the rows
 * for the current group id, and the filter runs the same query to match names, so the selection,
 * pin hash, favourites-only flag and group id set here take effect only on the next load. getView
 * picks one of two layouts per row kind and view mode, colours ordinary rows by their counts, and
 * reports row clicks and favourite toggles to the Callback.
 */
package ru.britezo.traktir.waiter.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.cp_queries.RawQuery;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.helpers.Utils;

public class LocationsAdapter extends TraktirBaseAdapter implements Filterable {

	private List<LocationItem> items = new ArrayList<LocationItem>();
	/**
	 * Default group id. updateItems turns it into "0", which is not empty, so the first load still
	 * adds loc_group_id=0 and lists only rows with that group id.
	 */
	public static long FILTER_PARENT_EMPTY = 0;
	private long locationFilter = FILTER_PARENT_EMPTY;
	/**
	 * Raw SQL condition joined to the query with "and"; an empty string adds nothing.
	 */
	private String selection = "";
	/**
	 * An empty hash hides the favourite buttons; the value is also matched against
	 * favorites.favs_pn_hsh in the query.
	 */
	private String personPinHash;
	private boolean onlyFavorites;
	private Callback listener;
	/**
	 * A value of 1 selects the grid layouts and the background image; any other value selects the
	 * list layouts.
	 */
	private int mCurrentViewMode;
	private Filter mFilter;
	/**
	 * The tag is the LocationItem stored by setFavorite. The callback's return value becomes the
	 * stored state and is written back to the button, so returning false un-checks it again.
	 */
	private View.OnClickListener onClickFavoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				CompoundButton compButton = (CompoundButton) v;
				LocationItem location = (LocationItem) compButton.getTag();
				boolean state = compButton.isChecked();
				location.isFavorite = listener.onClickFavorite(location, state);
				compButton.setChecked(location.isFavorite);
			}
		}
	};

	public LocationsAdapter(Context context, int currentViewMode) {
		// Holds the application context rather than the passed one, so the adapter does not keep a
		// shorter-lived context alive.
		super(context.getApplicationContext());
		mCurrentViewMode = currentViewMode;
	}

	public interface Callback {
		public void onClickItem(Location item);

		public boolean onClickFavorite(Location item, boolean state);
	}

	/**
	 * Null and empty both become "", so getTablesFromDB adds no extra condition.
	 */
	public void setSelection(String selection) {
		if (!TextUtils.isEmpty(selection)) {
			this.selection = selection;
		} else {
			this.selection = "";
		}

	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public String getPersonPinHash() {
		return personPinHash;
	}

	public void setPersonPinHash(String personPinHash) {
		this.personPinHash = personPinHash;
	}

	public void setShowFavoritesOnly(boolean onlyFavorites) {
		this.onlyFavorites = onlyFavorites;
	}

	public void setLocationFilter(long parentId) {
		this.locationFilter = parentId;
	}

	public long getFilterParent() {
		return locationFilter;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Location getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		ViewHolderHalls holderHalls = null;
		// A new view is inflated on each call, and its holder keeps this row's item so the click
		// listener can read the item from the clicked view's tag.
		LocationItem item = (LocationItem) getItem(position);
		if (isViewGroup(item)) {
			if (mCurrentViewMode == 1) {
				view = inflater
						.inflate(R.layout.list_item_location_halls_grid, parent, false);
			} else {
				view = inflater
						.inflate(R.layout.list_item_location_halls_list, parent, false);
			}
			holderHalls = new ViewHolderHalls();
			holderHalls.title = (TextView) view.findViewById(R.id.title);
			holderHalls.location = item;
			view.setTag(holderHalls);
		} else {
			if (mCurrentViewMode == 1) {
				view = inflater.inflate(R.layout.list_item_location_tables_grid, parent,
						false);
			} else {
				view = inflater.inflate(R.layout.list_item_location_tables_list, parent,
						false);
			}
			holder = new ViewHolder();
			if (mCurrentViewMode == 1) {
				// Only the grid layout has this image, so in list mode background stays null and
				// setStatus colours the number cell instead.
				holder.background = (ImageView) view.findViewById(R.id.back_grid_color);
			}
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.locationId = (TextView) view.findViewById(R.id.locationId);
			holder.favorite = (CompoundButton) view.findViewById(R.id.favorite);
			holder.favorite.setOnClickListener(onClickFavoriteListener);
			holder.location = item;
			view.setTag(holder);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (v.getTag() instanceof ViewHolder) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						listener.onClickItem(viewHolder.location);
					} else if (v.getTag() instanceof ViewHolderHalls) {
						ViewHolderHalls viewHolder = (ViewHolderHalls) v.getTag();
						listener.onClickItem(viewHolder.location);
					}
				}
			}
		});
		// Group rows show only a title; ordinary rows also get a status colour, their number and a
		// favourite button.
		if (isViewGroup(item)) {
			setTitle(holderHalls.title, item);
		} else {
			setStatus(holder.background, holder.locationId, item);
			setTitle(holder.title, item);
			setLocation(holder.locationId, item);
			setFavorite(holder.favorite, item);
		}
		return view;
	}

	public void changeViewMode(int newViewMode) {
		mCurrentViewMode = newViewMode;
		// Rows are rebuilt through getView, which inflates the layouts for the new mode.
		notifyDataSetChanged();
	}

	/**
	 * Without a pin hash the button is hidden. Otherwise its tag is set for the click listener,
	 * and it is disabled when no Callback is set, because the click handler then does nothing.
	 */
	private void setFavorite(CompoundButton favorite, LocationItem item) {
		if (TextUtils.isEmpty(getPersonPinHash())) {
			favorite.setVisibility(View.GONE);
		} else {
			favorite.setChecked(item.isFavorite);
			favorite.setTag(item);
			if (listener == null) {
				favorite.setEnabled(false);
			} else {
				favorite.setEnabled(true);
			}
			favorite.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first matching count wins: items awaiting sync give red, then bills give yellow, then
	 * open orders give dark, and none gives green. For example, 2 open orders with one of them
	 * counted as a bill and no items awaiting sync give yellow. Grid mode paints root; list mode
	 * paints the number cell.
	 */
	private void setStatus(View root, TextView locationId, LocationItem item) {
		if (item.newOrdersCount > 0) {
			if (mCurrentViewMode == 1) {
				root.setBackgroundResource(R.drawable.bg_red_selector);
			} else {
				locationId.setBackgroundResource(R.color.primary_red_color);
			}
		} else if (item.billCount > 0) {
			if (mCurrentViewMode == 1) {
				root.setBackgroundResource(R.drawable.bg_yellow_selector);
			} else {
				locationId.setBackgroundResource(R.color.primary_yellow_color);
			}
		} else if (item.openedOrdersCount > 0) {
			if (mCurrentViewMode == 1) {
				root.setBackgroundResource(R.drawable.bg_dark_selector);
			} else {
				locationId.setBackgroundResource(R.color.primary_dark_color);
			}
		} else {
			if (mCurrentViewMode == 1) {
				root.setBackgroundResource(R.drawable.bg_green_selector);
			} else {
				locationId.setBackgroundResource(R.color.primary_green_color);
			}
		}
	}

	private void setLocation(TextView locationId, LocationItem item) {
		locationId.setText("" + item.trId);
	}

	private void setTitle(TextView title, LocationItem item) {
		title.setText(item.name);
	}

	@Override
	public void updateItems() {
		// The group id is passed as text and ends up in the loc_group_id condition.
		items = getTablesFromDB(Long.toString(locationFilter));
	}

	private List<LocationItem> getTablesFromDB(String locations) {
		List<LocationItem> resArray = new ArrayList<LocationItem>();

		// These aliases name columns in the SQL and are also used to read the cursor, so both uses
		// must stay the same.
		String TABLE_OPENED_ORDERS = "custom_table_opened_orders";
		String ORDERS_COUNT = "custom_column_orders_count";
		String ORDERS_BILL_COUNT = "custom_column_orders_bill_count";
		String ITEMS_REQ_SYNC_COUNT = "custom_column_item_req_sync_count";

		// Builds " in (a,b,...)" from the statuses that still need sync, joined with commas.
		String inSyncRequiredStatuses = " in ("
				+ Utils.join(
						TraktirLogic.getInstance(context).getSyncRequiredStatuses(),
						",") + ")";
		String TABLE_ITEMS_TO_SYNC = "table_items_to_sync";
		// Number of order items still waiting for sync, per order
		String sqlItemsToSync = "select "
				+ "ord_items.ord_items_order_id as ord_items_order_id,sum(1) as "
				+ ITEMS_REQ_SYNC_COUNT + " from ord_items"
				+ " where " + new OrderItem().getColumnSyncStatus() + " "
				+ inSyncRequiredStatuses + " group by ord_items_order_id";

		// Every order whose ord_stat is not 1 counts as open.
		String orderInOpenedStatuses = "orders.ord_stat != 1";
		// For each location this gives the sum of items awaiting sync (orders with none add 0
		// through ifnull), the number of open orders, and the number with ord_stat of 2 or more.
		// For example, an order with status 0 and 3 unsynced items plus an order with status 2
		// give 3, 2 and 1.
		String sqlOpenedOrders = "select " + "sum(ifnull(" + TABLE_ITEMS_TO_SYNC + "."
				+ ITEMS_REQ_SYNC_COUNT + ",0)" + ") as " + ITEMS_REQ_SYNC_COUNT + ","
				+ "count(orders._id) as "
				+ ORDERS_COUNT + ","
				+ "sum(case when orders.ord_stat>=2 then 1  else 0 end) as "
				+ ORDERS_BILL_COUNT + ",orders.ord_loc_id as ord_loc_id from orders"
				+ " left join " + "(" + sqlItemsToSync + ") as "
				+ TABLE_ITEMS_TO_SYNC + " on orders._id"
				+ "=" + TABLE_ITEMS_TO_SYNC + ".ord_items_order_id"
				+ " where " + orderInOpenedStatuses + " group by ord_loc_id";

		// "where 1" is always true, so each later condition can simply start with " and ".
		String where = " where 1 ";
		// The filter passes "" here, so a search covers every group.
		if (!TextUtils.isEmpty(locations)) {
			where += " and loc_group_id=" + locations;
		}
		if (!TextUtils.isEmpty(selection)) {
			where += " and " + selection;
		}

		// The left join keeps locations that have no open orders. When onlyFavorites is set, the
		// inner join keeps only rows that have an active favourite for this pin hash; otherwise
		// favs_active falls back to 0. Group rows sort first because of loc_is_gr desc, then rows
		// sort by loc_tr_id and then by name.
		String sql = "select locations.*,"
				+ TABLE_OPENED_ORDERS + "." + ORDERS_COUNT + ","
				+ TABLE_OPENED_ORDERS + "." + ORDERS_BILL_COUNT + ","
				+ TABLE_OPENED_ORDERS + "." + ITEMS_REQ_SYNC_COUNT + ","
				+ "ifnull(favorites.favs_active,0) as favs_active from locations as locations"
				+ " left join (" + sqlOpenedOrders + ") as " + TABLE_OPENED_ORDERS
				+ " on locations.loc_tr_id=" + TABLE_OPENED_ORDERS + ".ord_loc_id"

				+ (onlyFavorites ? " inner" : " left") + " join "
				+ "favorites on favorites.favs_tp='locations'"
				+ " and favorites.favs_active > 0 and favorites.favs_pn_hsh='"
				+ getPersonPinHash() + "'"
				+ " and locations.loc_tr_id=favorites.favs_id"
				+ (onlyFavorites ? "" : where)
				+ " order by loc_is_gr desc,loc_tr_id,loc_name";

		// The whole SQL statement goes in the selection argument of the RawQuery URI.
		SmartCursor cur = new SmartCursor(context.getContentResolver().query(
				RawQuery.CONTENT_URI, null, sql, null, null));

		while (cur.moveToNext()) {
			LocationItem location = (LocationItem) new LocationItem().setBy(cur);
			// The counts come from the joined order totals, and isFavorite comes from favs_active.
			location.openedOrdersCount = cur.getInt(ORDERS_COUNT);
			location.billCount = cur.getInt(ORDERS_BILL_COUNT);
			location.newOrdersCount = cur.getInt(ITEMS_REQ_SYNC_COUNT);
			location.isFavorite = cur.getBoolean("favs_active");
			resArray.add(location);
		}

		cur.close();

		return resArray;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		LocationItem item = (LocationItem) getItem(position);
		// Type 0 is a group row and type 1 an ordinary row, matching the two holder classes and
		// getViewTypeCount.
		return isViewGroup(item) ? 0 : 1;
	}

	private boolean isViewGroup(LocationItem item) {
		return item.isGroup;
	}

	@SuppressLint("ParcelCreator")
	private class LocationItem extends Location {
		int openedOrdersCount = 0;
		int billCount = 0;
		int newOrdersCount = 0;
		boolean isFavorite = false;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new LocationFilter();
		}
		return mFilter;
	}

	private class ViewHolder {
		public TextView title;
		public TextView locationId;
		public LocationItem location;
		public ImageView background;
		public CompoundButton favorite;
	}

	private class ViewHolderHalls {
		public TextView title;
		public LocationItem location;
	}

	private class LocationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			if ((!TextUtils.isEmpty(constraint))) {
				List<LocationItem> filteredItems = filterBy(getTablesFromDB(""), constraint);
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				// No text gives the whole group again, not the rows of the last search.
				List<LocationItem> groupItems = getTablesFromDB(Long.toString(locationFilter));
				result.values = groupItems;
				result.count = groupItems.size();
			}
			return result;
		}

		private List<LocationItem> filterBy(List<LocationItem> listLocations,
				CharSequence constraint) {
			List<LocationItem> filteredItems = new ArrayList<LocationItem>();
			String searchText = constraint.toString().toLowerCase();
			for (LocationItem location : listLocations) {
				if (location.name.toLowerCase().contains(searchText)) {
					filteredItems.add(location);
				}
			}
			return filteredItems;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread and replaces the list that getCount and getView read.
			items = (ArrayList<LocationItem>) results.values;
			notifyDataSetChanged();
		}
	}
}
