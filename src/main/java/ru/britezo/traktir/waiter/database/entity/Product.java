/*
 * Maps a menu item or item group to and from its server JSON form, an Android Parcel, and a row of
 * the products table. Gson fills the annotated fields from JSON. getContentValues turns the object
 * into column values, which executeInsert binds into the statement built by getBindInsertQuery,
 * and setBy reads a row back through SmartCursor. The Parcel constructor and writeToParcel share
 * one field order, after the Entity part. The remaining helpers give a sort order, a shortened
 * code and the starting quantity for adding the item to an order.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;
import ru.britezo.traktir.waiter.helpers.Utils;

public class Product extends Entity implements BindInsert{
    /**
     * The static constants are also marked transient. Gson skips static and transient fields, so
     * none of these names take part in JSON mapping.
     */
    public static final transient String TABLE = "products";

    public static final transient String TR_ID = "prod_tr_id";
    public static final transient String REST_ID = "prod_rest_id";
    public static final transient String NAME = "prod_name";
    public static final transient String DESCRIPTION = "prod_descr";
    public static final transient String WEIGHT = "prod_weight";
    public static final transient String PRICE = "prod_price";
    public static final transient String IS_GROUP = "prod_is_gr";
    public static final transient String IN_ROOT = "prod_in_root";
    public static final transient String GROUP_ID = "prod_group_id";
    public static final transient String IS_UNITS_GROUP = "prod_is_un_gr";
    public static final transient String REQ_COUNT = "prod_req_count";
    public static final transient String SEP_POS = "prod_sep_pos";
    public static final transient String UNIT_DIM = "prod_unit_dem";
    public static final transient String MULTIPLICITY = "prod_mult";
    public static final transient String ORDER_INDEX = "prod_ord_ind";
    public static final transient String IMAGE_URL_MINI = "prod_img_url_mini";
    public static final transient String IMAGE_URL = "prod_img_url";
    public static final transient String SPEC_GROUP = "prod_spec_gr";
    public static final transient String GRAVITY_MIN = "prod_grav_min";
    public static final transient String GRAVITY_MAX = "prod_grav_max";
    public static final transient String STOP_LIST = "prod_stop_list";
    public static final transient String STOP_LIST_REST = "prod_stop_list_rest";
    public static final transient String MENU_TYPE = "prod_menu_type";
    public static final transient String STATUS = "prod_stat";
    public static final transient String COLOR_VIEW = "color_view";
    public static final transient String COLOR_TEXT = "color_text";

    public static final transient int STATUS_ACTIVE = 1;
    public static final transient int STATUS_INACTIVE = 0;


    /**
     * The content URI is the provider authority URI with the table name appended as its last path
     * segment.
     */
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    /**
     * Android uses this creator to rebuild products from a Parcel through the Product(Parcel)
     * constructor.
     */
    public static final transient Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * The JSON key fo_code holds the product code that getKeySelection matches rows by. It is kept
     * as text, but getTrIdWithoutRootId expects it to parse as a long.
     */
    @SerializedName("fo_code") public String trId;
    @SerializedName("restaurant_key") public long restId;
    @SerializedName("group_id") public String groupId;

    @SerializedName("is_group") public boolean isGroup;
    @SerializedName("in_root") public boolean inRoot;
    @SerializedName("is_units_group") public boolean isUnitsGroup;
    @SerializedName("required_count") public boolean reqCount;
    @SerializedName("separate_pos") public boolean separatePos;
    @SerializedName("stop_list") public boolean stopList;

    @SerializedName("sort_index") public int orderIndex;
    @SerializedName("min_gravity") public int gravityMin;
    @SerializedName("max_gravity") public int gravityMax;

    @SerializedName("spec_group_code") public String specGroup;
    @SerializedName("preview_url") public String imageUrlMini;
    @SerializedName("image_url") public String imageUrl;
    @SerializedName("unit") public String unitDim;
    @SerializedName("rest") public float stopListRest;
    @SerializedName("text_color") public int colorText;
    @SerializedName("color") public int colorView;
    @SerializedName("active") public int status;

    public String name;
    public String weight;
    public String description;
    public float price;
    public float multiplicity;

    /**
     * Being transient, menuType is never set by Gson. It gets its value only from the constructor
     * default, a Parcel or the database column.
     */
    public transient long menuType;


    /**
     * Gives every field a non-null starting value, so an object built in code still writes
     * complete column values. Gson uses this no-argument constructor too, so keys missing from
     * JSON keep these values.
     */
    public Product() {
        trId = "0";
        restId = 0;
        name = "";
        description = "";
        weight = "";
        price = 0;
        groupId = "0";
        isGroup = false;
        inRoot = false;
        isUnitsGroup = false;
        reqCount = false;
        separatePos = false;
        unitDim = "";
        multiplicity = 1;
        orderIndex = 0;
        imageUrl = "";
        imageUrlMini = "";
        specGroup = "";
        gravityMin = 0;
        gravityMax = 0;
        stopList = false;
        stopListRest = 0f;
        menuType = 0;
        status = STATUS_INACTIVE;
        colorView = 0;
        colorText = 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the Entity part, and
     * booleans arrive as ints where 1 means true. A new field must be added at the same position
     * in both methods, or every later field reads shifted data.
     */
    public Product(Parcel in) {
        super(in);
        trId = in.readString();
        restId = in.readLong();
        name = in.readString();
        description = in.readString();
        weight = in.readString();
        price = in.readFloat();
        groupId = in.readString();
        isGroup = in.readInt() == 1;
        inRoot = in.readInt() == 1;
        isUnitsGroup = in.readInt() == 1;
        reqCount = in.readInt() == 1;
        separatePos = in.readInt() == 1;
        unitDim = in.readString();
        multiplicity = in.readFloat();
        orderIndex = in.readInt();
        imageUrlMini = in.readString();
        imageUrl = in.readString();
        specGroup = in.readString();
        gravityMin = in.readInt();
        gravityMax = in.readInt();
        stopList = in.readInt() == 1;
        stopListRest = in.readFloat();
        menuType = in.readLong();
        status = in.readInt();
        colorView = in.readInt();
        colorText = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags){
        super.writeToParcel(parcel, flags);
        parcel.writeString(trId);
        parcel.writeLong(restId);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(weight);
        parcel.writeFloat(price);
        parcel.writeString(groupId);
        parcel.writeInt(isGroup ? 1 : 0);
        parcel.writeInt(inRoot ? 1 : 0);
        parcel.writeInt(isUnitsGroup ? 1 : 0);
        parcel.writeInt(reqCount ? 1 : 0);
        parcel.writeInt(separatePos ? 1 : 0);
        parcel.writeString(unitDim);
        parcel.writeFloat(multiplicity);
        parcel.writeInt(orderIndex);
        parcel.writeString(imageUrlMini);
        parcel.writeString(imageUrl);
        parcel.writeString(specGroup);
        parcel.writeInt(gravityMin);
        parcel.writeInt(gravityMax);
        parcel.writeInt(stopList ? 1 : 0);
        parcel.writeFloat(stopListRest);
        parcel.writeLong(menuType);
        parcel.writeInt(status);
        parcel.writeInt(colorView);
        parcel.writeInt(colorText);
    }

    /**
     * Because _ID uses "on conflict replace", inserting a row whose _ID already exists replaces
     * the old row. Inserts that leave _ID out, as getBindInsertQuery does, get a new autoincrement
     * id. Boolean columns hold integers 0 or 1, and the defaults apply only to columns an insert
     * omits.
     */
    public static String getTableQuery() {
        return  "create table "+ TABLE +" ("+ BaseColumns._ID +" integer primary key on conflict replace autoincrement,"+ TR_ID
                +" text default '0',"+ REST_ID +" long,"+ NAME + " text default '',"+ DESCRIPTION +" text default '',"+ WEIGHT
                +" text default '',"+ PRICE+" float default 0,"+ GROUP_ID +" text default '0',"+ IS_GROUP +" integer default 0,"
                        + IN_ROOT +" integer default 0,"+ IS_UNITS_GROUP +" integer default 0,"+ REQ_COUNT + " integer default 0,"
                        + SEP_POS +" integer default 0,"+ UNIT_DIM +" text default '',"
                        + MULTIPLICITY +" float default 1,"+ ORDER_INDEX +" integer default 0,"
                        + IMAGE_URL +" text default '',"+ IMAGE_URL_MINI + " text default '',"
                        + SPEC_GROUP + " text default '',"+ GRAVITY_MIN +" integer default 0,"
                        + GRAVITY_MAX +" integer default 1,"+ STOP_LIST +" integer default 0,"
                        + STOP_LIST_REST + " float default 0,"+ MENU_TYPE +" long default 0,"
                        + COLOR_VIEW +" integer default 0,"+ COLOR_TEXT +" integer default 0,"
                        + STATUS +" integer default 1)";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getKeySelection() {
        // quotes inside the id are doubled so the literal stays valid SQL
        return TR_ID + "='" + String.valueOf(trId).replace("'", "''") + "'";
    }

    @Override
    public Product setBy(SmartCursor cur) {
        if(cur.prepare()){
            super.setBy(cur);
            trId = cur.getString(TR_ID);
            restId = cur.getLong(REST_ID);
            name = cur.getString(NAME);
            description = cur.getString(DESCRIPTION);
            weight = cur.getString(WEIGHT);
            price = cur.getFloat(PRICE);
            groupId = cur.getString(GROUP_ID);
            isGroup = cur.getBoolean(IS_GROUP);
            inRoot = cur.getBoolean(IN_ROOT);
            isUnitsGroup = cur.getBoolean(IS_UNITS_GROUP);
            reqCount = cur.getBoolean(REQ_COUNT);
            separatePos = cur.getBoolean(SEP_POS);
            unitDim = cur.getString(UNIT_DIM);
            multiplicity = cur.getFloat(MULTIPLICITY);
            orderIndex = cur.getInt(ORDER_INDEX);
            imageUrlMini = cur.getString(IMAGE_URL_MINI);
            imageUrl = cur.getString(IMAGE_URL);
            specGroup = cur.getString(SPEC_GROUP);
            gravityMin = cur.getInt(GRAVITY_MIN);
            gravityMax = cur.getInt(GRAVITY_MAX);
            stopList = cur.getBoolean(STOP_LIST);
            stopListRest = cur.getFloat(STOP_LIST_REST);
            menuType = cur.getLong(MENU_TYPE);
            status = cur.getInt(STATUS);
            colorView = cur.getInt(COLOR_VIEW);
            colorText = cur.getInt(COLOR_TEXT);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        final ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(TR_ID, trId);
        cv.put(REST_ID, restId);
        cv.put(NAME, name);
        cv.put(DESCRIPTION, description);
        cv.put(WEIGHT, weight);
        cv.put(PRICE, price);
        cv.put(GROUP_ID, groupId);
        cv.put(IS_GROUP, isGroup ? 1 : 0);
        cv.put(IN_ROOT, inRoot ? 1 : 0);
        cv.put(IS_UNITS_GROUP, isUnitsGroup);
        cv.put(REQ_COUNT, reqCount);
        cv.put(SEP_POS, separatePos);
        cv.put(UNIT_DIM, unitDim);
        cv.put(MULTIPLICITY, multiplicity);
        cv.put(ORDER_INDEX, orderIndex);
        cv.put(IMAGE_URL, imageUrl);
        cv.put(IMAGE_URL_MINI, imageUrlMini);
        cv.put(SPEC_GROUP, specGroup);
        cv.put(GRAVITY_MIN, gravityMin);
        cv.put(GRAVITY_MAX, gravityMax);
        cv.put(STOP_LIST, stopList);
        cv.put(STOP_LIST_REST, stopListRest);
        cv.put(MENU_TYPE, menuType);
        cv.put(STATUS, status);
        cv.put(COLOR_VIEW, colorView);
        cv.put(COLOR_TEXT, colorText);
        excludeColumns(cv, excludeColumns);
        return cv;
    }

    /**
     * Keeps the last five decimal digits of the numeric code: "1200345" gives 1200345 % 100000 =
     * 345, returned as "345" without leading zeros, and "-1200345" gives "-345". A code that is
     * not a valid long, null included, is logged and yields an empty string.
     */
    public String getTrIdWithoutRootId(){
        String res = "";
        try {
            long longId = Long.parseLong(trId);
            res += longId % 100000;
        }catch (NumberFormatException nfe){
            Log.e("Traktir_Waiter", "product traktir id '" + trId+"' cannot be parsed as a long value for exclude root id.");
            nfe.printStackTrace();
        }
        return res;
    }

    /**
     * Sorts by order index, then puts groups before plain items (is_group 1 before 0), then sorts
     * by name, with the code as the final tie-break.
     */
    public static String getDefaultOrderExpression(){
        return ORDER_INDEX + "," + IS_GROUP + " desc," + NAME +"," + TR_ID;
    }

    @Override
    public String getBindInsertQuery() {
        return "insert into " + TABLE + "(" + Product.TR_ID + "," + Product.REST_ID
                + "," + Product.NAME + "," + Product.DESCRIPTION + "," + Product.WEIGHT
                + "," + Product.PRICE + "," + Product.GROUP_ID + "," + Product.IS_GROUP
                + "," + Product.IN_ROOT + "," + Product.IS_UNITS_GROUP
                + "," + Product.REQ_COUNT + "," + Product.SEP_POS
                + "," + Product.UNIT_DIM + "," + Product.MULTIPLICITY
                + "," + Product.ORDER_INDEX + "," + Product.IMAGE_URL_MINI + "," + Product.IMAGE_URL
                + "," + Product.SPEC_GROUP + "," + Product.GRAVITY_MIN
                + "," + Product.GRAVITY_MAX + "," + Product.STOP_LIST
                + "," + Product.STOP_LIST_REST + "," + Product.MENU_TYPE
                + "," + Product.STATUS + "," + Product.COLOR_VIEW + "," + Product.COLOR_TEXT
                + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void executeInsert(SQLiteStatement insert, ContentValues[] cvs) {
        for(ContentValues cv: cvs){
            if(cv != null) {
                DatabaseUtils.bindObjectToProgram(insert, 1, cv.getAsString(Product.TR_ID));
                insert.bindLong(2, cv.getAsLong(Product.REST_ID));
                DatabaseUtils.bindObjectToProgram(insert, 3, cv.getAsString(Product.NAME));
                DatabaseUtils.bindObjectToProgram(insert, 4, cv.getAsString(Product.DESCRIPTION));
                DatabaseUtils.bindObjectToProgram(insert, 5, cv.getAsString(Product.WEIGHT));
                // Floats are widened to double for bindDouble, and widening keeps the float's
                // binary value: a price of 9.99f binds as 9.989999771118164.
                insert.bindDouble(6, cv.getAsFloat(Product.PRICE));
                DatabaseUtils.bindObjectToProgram(insert, 7, cv.getAsString(Product.GROUP_ID));
                insert.bindLong(8, cv.getAsBoolean(Product.IS_GROUP) ? 1 : 0);
                insert.bindLong(9, cv.getAsBoolean(Product.IN_ROOT) ? 1 : 0);
                insert.bindLong(10, cv.getAsBoolean(Product.IS_UNITS_GROUP) ? 1 : 0);
                insert.bindLong(11, cv.getAsBoolean(Product.REQ_COUNT) ? 1 : 0);
                insert.bindLong(12, cv.getAsBoolean(Product.SEP_POS) ? 1 : 0);
                DatabaseUtils.bindObjectToProgram(insert, 13, cv.getAsString(Product.UNIT_DIM));
                insert.bindDouble(14, cv.getAsFloat(Product.MULTIPLICITY));
                insert.bindLong(15, cv.getAsInteger(Product.ORDER_INDEX));
                DatabaseUtils.bindObjectToProgram(insert, 16, cv.getAsString(Product.IMAGE_URL_MINI));
                DatabaseUtils.bindObjectToProgram(insert, 17, cv.getAsString(Product.IMAGE_URL));
                DatabaseUtils.bindObjectToProgram(insert, 18, cv.getAsString(Product.SPEC_GROUP));
                insert.bindLong(19, cv.getAsInteger(Product.GRAVITY_MIN));
                insert.bindLong(20, cv.getAsInteger(Product.GRAVITY_MAX));
                insert.bindLong(21, cv.getAsBoolean(Product.STOP_LIST) ? 1 : 0);
                insert.bindDouble(22, cv.getAsFloat(Product.STOP_LIST_REST));
                insert.bindLong(23, cv.getAsLong(Product.MENU_TYPE));
                insert.bindLong(24, cv.getAsInteger(Product.STATUS));
                insert.bindLong(25, cv.getAsInteger(Product.COLOR_VIEW));
                insert.bindLong(26, cv.getAsInteger(Product.COLOR_TEXT));

                insert.executeInsert();
            }
        }
    }

    /**
     * Picks the quantity first offered when the item is added. With the add-with-multiplicity
     * preference on, it is one step of multiplicity. Otherwise it is 1 when Utils.isRemainderZero
     * reports that 1 divides evenly by multiplicity. Failing that, the Utils.divideInteger
     * quotient of 1 by multiplicity is raised by one and scaled back by multiplicity, so the
     * result is a whole number of steps.
     */
    public float getDefaultCount(){
        final float defCount;
        if(AppManager.getPrefs().isAddWithMultiplicity()) defCount = multiplicity;
        else if(Utils.isRemainderZero(1f, multiplicity)) defCount = 1f;
        else {
            // Building the BigDecimal from the float's string keeps its short decimal form, so
            // 0.3f becomes 0.3 rather than 0.300000011920928955078125.
            BigDecimal bMultiplicity = new BigDecimal("" + multiplicity);
            defCount = Utils.divideInteger(1f, multiplicity).add(BigDecimal.ONE)
                        .multiply(bMultiplicity).floatValue();
        }
        return defCount;
    }
}
