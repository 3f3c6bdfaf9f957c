/*
 * Models a restaurant order: header fields (time, status, server and local codes, restaurant key,
 * location, waiter pin hash, manual discount, guest count, client data), item, guest and
 * auto-discount lists, and an optional printer command. Header fields move between the orders
 * table, a cursor and ContentValues. The header, the printer command and the items move through a
 * Parcel whose read order mirrors writeToParcel. setStatus keeps a committed status apart from the
 * last requested one and flags the row for sync. The order time is also formatted for display and
 * turned into QR code text.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;
import ru.britezo.traktir.waiter.preferences.PrefManager;

public class Order extends SyncEntity {

    /**
     * setStatus never copies the two prior-check codes into status, only into statusModified.
     */
    public static final transient int
            STATUS_OPENED = 0,
            STATUS_CLOSED = 1,
            STATUS_PRIOR_CHECK = 2,
            STATUS_PRIOR_CHECK_MOBILE = 3;

    public static final transient String TABLE = "orders";
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);
    public static final transient String COLUMN_PREFIX = "ord_";
    public static final transient String DATE = "ord_date";
    public static final transient String STATUS = "ord_stat";
    public static final transient String STATUS_MODIFIED = "ord_stat_modified";
    public static final transient String SERV_ID = "ord_serv_id";
    public static final transient String TR_ID = "ord_tr_id";
    public static final transient String RESTAURANT_ID = "ord_rest_id";
    public static final transient String LOCATION_ID = "ord_loc_id";
    public static final transient String WAITER_PIN_HASH =  "ord_waiter_pin_hash";
    public static final transient String DISCOUNT_MANUAL = "ord_dscnt_mnl";
    public static final transient String GUESTS_COUNT = "ord_gsts_cnt";
    public static final transient String CLIENT_ID = "client_id";
    public static final transient String CLIENT_MARKER_ID = "client_marker_id";
    public static final transient String CLIENT_MARKER_TYPE = "client_marker_type";
    public static final transient String SERIALIZABLE_NAME_CLIENT_MARKER_ID = "client_marker_id";
    public static final transient String SERIALIZABLE_NAME_CLIENT_MARKER_TYPE = "client_marker_type";
    public static final transient String SERIALIZABLE_NAME_DISCOUNTS = "discounts";
    public static final transient String SERIALIZABLE_NAME_PRINTER_COMMAND = "printer_command";

    /**
     * Set at construction from AppManager.getCurrentTime(); getTime and the QR methods multiply it
     * by 1000, so it is treated as seconds.
     */
    public long date = AppManager.getCurrentTime();
    public int status = STATUS_OPENED;
    /**
     * Gson with default settings skips this transient field; it holds the latest code passed to
     * setStatus, including prior-check codes.
     */
    public transient int statusModified = STATUS_OPENED;
    @SerializedName("id")
    public long servId = 0;
    @SerializedName("fo_id")
    public long trId = 0;
    @SerializedName("restaurant_key")
    public long restId = 0;
    /**
     * Gson maps this from table_code, the same JSON key as Location.trId.
     */
    @SerializedName("table_code")
    public long location = 0;

    @SerializedName("waiter")
    public String waiterPinHash = "";

    @SerializedName("discount_manual")
    public String discountManual = "";

    @SerializedName("guests_count")
    public int guestsCount = 1;

    @SerializedName("client_marker_id")
    public String clientMarkerId = "";

    @SerializedName("client_marker_type")
    public String clientMarkerType = "";
    @SerializedName("client_id")
    public long clientId = 0;

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    protected String getEntityPrefix() {
        return COLUMN_PREFIX;
    }

    public static String getTableQuery() {
        // A throwaway instance is created because the sync column names come from instance methods
        // of SyncEntity.
        Order entity = new Order();
        return "create table " + TABLE + " (" +
                "_id integer primary key on conflict replace autoincrement," +
                DATE + " long default 0," +
                STATUS + " integer default 0," +
                STATUS_MODIFIED + " integer default 0," +
                SERV_ID + " long default 0," +
                TR_ID + " long default 0," +
                RESTAURANT_ID + " long default 0," +
                LOCATION_ID + " long default 0," +
                WAITER_PIN_HASH + " text default \'\'," +
                entity.getColumnSyncInfo() + " text default \'\'," +
                entity.getColumnSyncStatus() + " int default 0," +
                entity.getColumnSyncDate() + " long default 0" +
                "," + DISCOUNT_MANUAL + " text default \'\',"+
                GUESTS_COUNT+" int default 0,"+
                CLIENT_MARKER_ID+ " text default \'\',"+
                CLIENT_MARKER_TYPE + " text default \'\',"+
                CLIENT_ID + " long default 0)";
    }

    public Order() {}

    /**
     * These lists are filled from JSON. Of the three, only items goes through the Parcel, and
     * getContentValues writes none of them.
     */
    @SerializedName("items")
    public List<OrderItem> items = new ArrayList<>();
    @SerializedName("guests")
    public List<Guest> guests = new ArrayList<>();

    @SerializedName(SERIALIZABLE_NAME_DISCOUNTS)
    public List<OrderDiscount> discountsAuto = new ArrayList<>();

    @SerializedName(SERIALIZABLE_NAME_PRINTER_COMMAND)
    public PrinterCommand printerCommand = null;

    /**
     * Converts seconds to milliseconds and formats hours and minutes in the device's default time
     * zone, for example 14:05.
     */
    public String getTime() {
        return new SimpleDateFormat("HH:mm").format(new Date(date*1000));
    }

    public Order(Parcel in) {
        super(in);

        date = in.readLong();
        status = in.readInt();
        statusModified = in.readInt();
        servId = in.readLong();
        trId = in.readLong();
        restId = in.readLong();
        location = in.readLong();

        waiterPinHash = in.readString();

        // Sync fields are read in the same position writeToParcel writes them, right after
        // waiterPinHash.
        syncInfo = in.readString();
        syncStatus = in.readInt();
        syncDate = in.readLong();

        // discountManual is read twice here, mirroring its two writes, which keeps the client
        // fields after it aligned.
        discountManual = in.readString();
        guestsCount = in.readInt();
        discountManual = in.readString();
        clientMarkerId = in.readString();
        clientMarkerType = in.readString();
        clientId = in.readLong();

        // readParcelable returns the null that writeParcelable stores when printerCommand is null.
        printerCommand = in.readParcelable(PrinterCommand.class.getClassLoader());

        // Appends into the list created by the field initialiser, which runs before this
        // constructor body.
        in.readList(items, OrderItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeLong(date);
        parcel.writeInt(status);
        parcel.writeInt(statusModified);
        parcel.writeLong(servId);
        parcel.writeLong(trId);
        parcel.writeLong(restId);
        parcel.writeLong(location);
        parcel.writeString(waiterPinHash);
        parcel.writeString(syncInfo);
        parcel.writeInt(syncStatus);
        parcel.writeLong(syncDate);
        parcel.writeString(discountManual);
        parcel.writeInt(guestsCount);
        parcel.writeString(discountManual);
        parcel.writeString(clientMarkerId);
        parcel.writeString(clientMarkerType);
        parcel.writeLong(clientId);

        parcel.writeParcelable(printerCommand, 0);

        parcel.writeList(items);
    }

    public static final transient Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public Order setBy(SmartCursor cur) {
        if (cur.prepare()) {
            super.setBy(cur);

            date = cur.getLong(DATE);
            status = cur.getInt(STATUS);
            statusModified = cur.getInt(STATUS_MODIFIED);
            servId = cur.getLong(SERV_ID);
            trId = cur.getLong(TR_ID);
            restId = cur.getLong(RESTAURANT_ID);
            location = cur.getLong(LOCATION_ID);
            waiterPinHash = cur.getString(WAITER_PIN_HASH);
            discountManual = cur.getString(DISCOUNT_MANUAL);
            guestsCount = cur.getInt(GUESTS_COUNT);
            clientMarkerId = cur.getString(CLIENT_MARKER_ID);
            clientMarkerType = cur.getString(CLIENT_MARKER_TYPE);
            clientId = cur.getLong(CLIENT_ID);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = super.getContentValues();

        // A date of 0 or less is replaced by the current time in the stored row only; the field
        // itself is left unchanged.
        cv.put(DATE, date > 0 ? date : AppManager.getCurrentTime());
        cv.put(STATUS, status);
        cv.put(STATUS_MODIFIED, statusModified);
        cv.put(SERV_ID, servId);
        cv.put(TR_ID, trId);
        cv.put(RESTAURANT_ID, restId);
        cv.put(LOCATION_ID, location);
        cv.put(WAITER_PIN_HASH, waiterPinHash);
        cv.put(DISCOUNT_MANUAL, discountManual);
        cv.put(GUESTS_COUNT, guestsCount);
        cv.put(CLIENT_MARKER_ID, clientMarkerId);
        cv.put(CLIENT_MARKER_TYPE, clientMarkerType);
        cv.put(CLIENT_ID, clientId);

        excludeColumns(cv, excludeColumns);

        return cv;
    }

    /**
     * возвращает true если статус поменялся
     * */
    public boolean setStatus(int status) {
        boolean changed = false;
        // Acts when the new code differs from either the committed or the requested status.
        // Example: with status 0 and statusModified 0, setStatus(2) keeps status 0, sets
        // statusModified to 2 and returns true. A second setStatus(2) still differs from status 0,
        // so it returns true again and re-marks the row for sync.
        if(status != this.status || status != statusModified){
            changed = true;
            if(status != STATUS_PRIOR_CHECK && status != STATUS_PRIOR_CHECK_MOBILE)
                this.status = status;
            statusModified = status;
            setSyncStatus(STATUS_SYNC_REQUIRED);
        }
        return changed;
    }

    public boolean isOwner(Person person) {
        // Compares pin hashes case-insensitively, and a null person.pinHash gives false.
        return waiterPinHash.equalsIgnoreCase(person.pinHash);
    }

    /**
     * Takes the manual text of the first auto discount whose manual is neither null nor empty; if
     * there is none, discountManual keeps its previous value.
     */
    public void initDiscountManual() {
        for (OrderDiscount discount : discountsAuto) {
            if(!TextUtils.isEmpty(discount.manual)) {
                discountManual = discount.manual;
                break;
            }
        }
    }

    public String generateQRCodeData() {
        PrefManager pm = AppManager.getPrefs();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date*1000));
        // Gives the seconds within the hour, 0 to 3599, taken from the order time in the default
        // time zone.
        long sec = calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND);

        // Joins the brand name and restaurant key from PrefManager with the order code trId as URL
        // query values, with the seconds after '#'.
        return "http://qr.example?l="+pm.getBrandName()+"&r="+pm.getRestaurantKey()+"&o="+trId+"#"+sec;
    }

    public String generateQRCodeDescription() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date*1000));
        long sec = calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND);

        // Example: trId 42 and an order time of 14:05:30 give 5*60+30 = 330, so the text is
        // 42#330.
        return trId + "#" + sec;
    }
}
