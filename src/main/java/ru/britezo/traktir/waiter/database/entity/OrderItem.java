/*
 * Holds one ordered dish row of the ord_items table and moves it between SQLite (through
 * SmartCursor and ContentValues), Gson JSON and Android Parcels, with sync columns from
 * SyncEntity. total is recomputed only by setCount, which setBy(Product) calls. Specificities
 * travel in JSON and parcels, but the table keeps only specCodes, a sorted string that
 * setSpecificities builds through genOrderSpecCodes. A new instance gets a fresh uniqId and an
 * orderIndex from the current time; values read from a cursor or parcel replace them.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;

public class OrderItem extends SyncEntity {
	public static final transient String TABLE = "ord_items";
	public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
	public static final transient String COLUMN_PREFIX = TABLE + "_";
	public static final transient String UNIQ_ID = TABLE + "_uniq_id";
	public static final transient String ORDER_ID = TABLE + "_order_id";
	public static final transient String PRODUCT_ID = TABLE + "_prod_id";
	public static final transient String GUEST_ID = TABLE + "_guest_id";

	public static final transient String COUNT = TABLE + "_count";
	public static final transient String PRICE = TABLE + "_price";
	public static final transient String TOTAL = TABLE + "_total";

	/**
	 * Обычные блюда
	 */
	public static final transient int STATUS_VIRTUAL = 0;
	public static final transient int STATUS_POSTED = 10;
	public static final transient int STATUS_TRAKTIR = 20;
	/**
	 * Помеченные на печать
	 */
	public static final transient int STATUS_MARK_PRINTED = 30;
	/**
	 * The numeric values do not follow declaration order: CANCELED is 60, while READY and SHIPPED
	 * are 40 and 50.
	 */
	public static final transient int STATUS_CANCELED = 60;
	public static final transient int STATUS_READY = 40;
	public static final transient int STATUS_SHIPPED = 50;

	/**
	 * Технические статусы
     */
	public static final transient int STATUS_TRAKTIR_NA = 70;
	public static final transient int STATUS_NOT_FOR_SALE = 71;
	public static final transient int STATUS_STOP_LIST = 72;
	public static final transient int STATUS_ERROR = 75;
	public static final transient int STATUS_HIDDEN = 80;

	public static final transient String STATUS = TABLE + "_stat";
	public static final transient String SPEC_CODES = TABLE + "_spec_codes";
	public static final transient String COMMENT = TABLE + "_comment";
	public static final transient String BLOCKED = TABLE + "_blocked";
	public static final transient String ORDER_INDEX = TABLE + "_order_index";
    public static final transient String SERVING_ORDER = TABLE + "_serving_order";

	@SerializedName("id")
	public String uniqId = "";
	@SerializedName("order_id")
	public long orderId = 0L;
	@SerializedName("fo_code")
	public String productId = "0";
	@SerializedName("guest_id")
	public Long guestId = 0L;
	/**
	 * Transient, so it stays out of JSON. It is stored in the SPEC_CODES column and rebuilt by
	 * setSpecificities.
	 */
	public transient String specCodes = "";
	public float count = 0;
	public float price = 0;
	public float total = 0;
	public int status = 0;
	@SerializedName("order_index")
	public long orderIndex = 0;
	/**
	 * The JSON key is course. New items start at 1, which matches the column default.
	 */
	@SerializedName("course")
	public long servingOrder = 1;
	public String comment = "";
	public boolean blocked = false;

	@SerializedName("specificities")
	public ArrayList<ItemSpecificity> specificities = new ArrayList<>();

	@SerializedName("to_delete")
	public ItemDeletion itemDeletion = null;

	public OrderItem() {
		super();
		initOrderItem();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, after the base state;
	 * reordering either side corrupts every later field. initOrderItem is not called here, so
	 * uniqId and orderIndex come from the parcel.
	 */
	public OrderItem(Parcel in) {
		super(in);

		uniqId = in.readString();
		orderId = in.readLong();
		productId = in.readString();
		guestId = in.readLong();
		specCodes = in.readString();
		count = in.readFloat();
		price = in.readFloat();
		total = in.readFloat();
		status = in.readInt();
		orderIndex = in.readLong();
		servingOrder = in.readLong();
		comment = in.readString();
		blocked = in.readByte() != 0;
		// readList appends into the empty list the field initializer has already created.
		in.readList(specificities, ItemSpecificity.class.getClassLoader());
		itemDeletion = in.readParcelable(ItemDeletion.class.getClassLoader());
	}

	private void initOrderItem() {
		uniqId = AppManager.getUID();
		orderIndex = AppManager.getCurrentTime();
	}

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	public static String getTableQuery() {
		// Sync column names come from an instance
		OrderItem staticOrderItem = new OrderItem();
		StringBuilder sb = new StringBuilder();
		sb.append("create table " + TABLE + " (");
		sb.append("_id integer primary key on conflict replace autoincrement,");
		sb.append(UNIQ_ID + " text default '',");
		sb.append(ORDER_ID + " integer default 0,");
		sb.append(PRODUCT_ID + " text default '0',");
		sb.append(GUEST_ID + " integer default 0,");
		sb.append(COUNT + " float default 0,");
		sb.append(PRICE + " float default 0,");
		sb.append(TOTAL + " float default 0,");
		sb.append(COMMENT + " text default '',");
		sb.append(STATUS + " integer default 0,");
		sb.append(SPEC_CODES + " text default '',");
		sb.append(ORDER_INDEX + " long default 0,");
		sb.append(BLOCKED + " int default 0,");
		sb.append(SERVING_ORDER + " long default 1,");
		sb.append(staticOrderItem.getColumnSyncInfo() + " text default '',");
		sb.append(staticOrderItem.getColumnSyncStatus() + " int default 0,");
		sb.append(staticOrderItem.getColumnSyncDate() + " long default 0 ");
		sb.append(")");
		return sb.toString();
	}

	@Override
	public OrderItem setBy(SmartCursor cur) {
		// On a failed prepare() the item keeps its values. Specificities and the deletion marker
		// have no columns, so they are left untouched; only their specCodes string is reloaded.
		if (cur.prepare()) {
			super.setBy(cur);
			uniqId = cur.getString(UNIQ_ID);
			orderId = cur.getLong(ORDER_ID);
			productId = cur.getString(PRODUCT_ID);
			guestId = cur.getLong(GUEST_ID);
			count = cur.getFloat(COUNT);
			price = cur.getFloat(PRICE);
			total = cur.getFloat(TOTAL);
			comment = cur.getString(COMMENT);
			status = cur.getInt(STATUS);
			orderIndex = cur.getLong(ORDER_INDEX);
            servingOrder = cur.getLong(SERVING_ORDER);
			specCodes = cur.getString(SPEC_CODES);
			blocked = cur.getBoolean(BLOCKED);
		}
		return this;
	}

	/**
	 * Price is set before setCount, so total uses the new price: price 150 with default count 2
	 * gives total 300. When the product requires an explicit count, count and total keep their
	 * previous values.
	 */
	public void setBy(Product product) {
		productId = product.trId;
		price = product.price;
		if (!product.reqCount) {
			setCount(product.getDefaultCount());
		}
	}

	/**
	 * Copies order, product, guest, amounts and position, but keeps this item's own uniqId,
	 * status, blocked flag and deletion marker. The specificities list is assigned, not copied, so
	 * both items then share the same ItemSpecificity objects, now tagged with this item's uniqId.
	 */
	public OrderItem setBy(OrderItem item) {
		orderId = item.orderId;
		productId = item.productId;
		guestId = item.guestId;
		count = item.count;
		price = item.price;
		total = item.total;
		comment = item.comment;
		orderIndex = item.orderIndex;
        servingOrder = item.servingOrder;
		setSpecificities(item.specificities);
		return this;
	}

	@Override
	public ContentValues getContentValues(String... excludeColumns) {
		// Called without excludeColumns. The exclusion at the end removes listed columns whether
		// the base class or this method put them.
		ContentValues cv = super.getContentValues();
		cv.put(UNIQ_ID, uniqId);
		cv.put(ORDER_ID, orderId);
		cv.put(PRODUCT_ID, productId);
		cv.put(GUEST_ID, guestId);
		cv.put(COUNT, count);
		cv.put(PRICE, price);
		cv.put(TOTAL, total);
		cv.put(COMMENT, comment);
		cv.put(STATUS, status);
		cv.put(SPEC_CODES, specCodes);
		cv.put(ORDER_INDEX, orderIndex);
		cv.put(BLOCKED, blocked ? 1 : 0);
        cv.put(SERVING_ORDER, servingOrder);
		excludeColumns(cv, excludeColumns);
		return cv;
	}

	/**
	 * Keeps total equal to price times count: price 120 and count 2.5 give 300. Assigning count
	 * directly skips this.
	 */
	public void setCount(float count) {
		this.count = count;
		total = price * count;
	}

	@Override
	public void setSyncStatus(int newStatus) {
		this.syncStatus = newStatus;
		switch (this.syncStatus) {
		case STATUS_SYNC_OK:
			syncDate = 0;
			syncInfo = "";
			break;
		case STATUS_SYNC_REQUIRED:
			syncDate = System.currentTimeMillis();
			syncInfo = "";
			break;
		}
	}

	@Override
	protected String getEntityPrefix() {
		return COLUMN_PREFIX;
	}

	public static final transient Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

		@Override
		public OrderItem createFromParcel(Parcel in) {
			return new OrderItem(in);
		}

		@Override
		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}

	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		parcel.writeString(uniqId);
		parcel.writeLong(orderId);
		parcel.writeString(productId);
		parcel.writeLong(guestId);
		parcel.writeString(specCodes);
		parcel.writeFloat(count);
		parcel.writeFloat(price);
		parcel.writeFloat(total);
		parcel.writeInt(status);
		parcel.writeLong(orderIndex);
		parcel.writeLong(servingOrder);
		parcel.writeString(comment);
		parcel.writeByte((byte) (blocked ? 1 : 0));
		parcel.writeList(specificities);
		parcel.writeParcelable(itemDeletion, 0);
	}

	/**
	 * A null argument becomes an empty list and an empty specCodes. Otherwise the caller's own
	 * list is kept and each entry is tagged with the current uniqId, so uniqId should be settled
	 * before this call.
	 */
	public void setSpecificities(ArrayList<ItemSpecificity> specificities) {
		if (specificities == null) {
			this.specificities = new ArrayList<ItemSpecificity>();
		} else {
			this.specificities = specificities;
			for (ItemSpecificity specificity : specificities) {
				specificity.itemUniqId = this.uniqId;
			}
		}
		this.specCodes = OrderItem.genOrderSpecCodes(specificities);
	}

	/**
	 * Builds one piece, specTrId-count;, per entry and joins the pieces after a Collator sort, so
	 * the result does not depend on list order. Null or empty input gives an empty string.
	 */
	public static String genOrderSpecCodes(List<ItemSpecificity> specificities) {
		String result = "";
		if (specificities != null && !specificities.isEmpty()) {
			// Sorts the caller's list in place by orderIndex. This changes only the list's order,
			// because the pieces are sorted again below.
			Collections.sort(specificities, new Comparator<ItemSpecificity>() {
				@Override
				public int compare(ItemSpecificity lhs, ItemSpecificity rhs) {
					return lhs.orderIndex < rhs.orderIndex ? -1 : (lhs.orderIndex == rhs.orderIndex ? 0 : 1);
				}
			});

			List<String> specificitiesCodes = new ArrayList<>();
			for (ItemSpecificity specificity : specificities) {
				specificitiesCodes.add(specificity.specTrId + "-" + specificity.count + ";");
			}
			// The default-locale Collator compares text, not numbers, so the piece for spec id 12
			// comes before the piece for spec id 7.
			Collections.sort(specificitiesCodes, Collator.getInstance());

			for (String specCode: specificitiesCodes) {
				result += specCode;
			}
		}

		return result;
	}

    public void setServingOrder(long newServingOrder) {
        servingOrder = newServingOrder;
    }

    public long getServingOrder() {
        return servingOrder;
    }
}
