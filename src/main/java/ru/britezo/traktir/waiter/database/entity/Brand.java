/*
 * Holds one sync payload that Gson fills from JSON. The keys named in @SerializedName fill lists
 * of entities. getBrandData regroups each non-empty list, plus the single restaurant, into a map
 * keyed by table name. hasData rebuilds that map only to test whether anything arrived. Only the
 * orders list survives a Parcel round trip; every other field comes back null.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Brand implements Parcelable {

    public static final transient Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel source) {
            return new Brand(source);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };
    public int answer = 0;
    public @SerializedName("full")
    boolean forceLoad;
    public @SerializedName("last_update")
    long dateLastUpdate;
    public @SerializedName("tables")
    List<Location> locations = null;
    public List<Discount> discounts = null;
    public List<Order> orders = null;
    public @SerializedName("employees")
    List<Person> persons = null;
    public @SerializedName("menu")
    List<Product> products = null;
    public List<Specificity> specificities = null;
    public @SerializedName("permissions")
    List<UserPermission> permissions = null;
    public @SerializedName("menu_types")
    List<MenuType> menuTypes = null;
    public @SerializedName("recommendations")
    List<Recommendation> recommendations = null;
    public @SerializedName("pay_types")
    List<PaymentType> paymentTypes = null;
    public @SerializedName("favorites")
    List<Favorite> favorites = null;
    public @SerializedName("clients")
    List<Client> clients = null;
    public @SerializedName("guest_types")
    List<GuestType> guestTypes = null;
    public @SerializedName("reasons")
    List<DeletionReason> deletionReasons = null;
    public Restaurant restaurant = null;

    /**
     * Reads back only what writeToParcel writes, so the two must stay in step; all other lists
     * stay null here.
     */
    public Brand(Parcel in) {
        orders = new ArrayList<>();
        in.readList(orders, Order.class.getClassLoader());
    }

    public Brand() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(orders);
    }

    /**
     * Each key is the getTableName of the list's first element. Null or empty lists get no entry,
     * and each call adds at most one key, so the map holds at most fifteen entries.
     */
    public Map<String, List<Entity>> getBrandData() {
        Map<String, List<Entity>> brandData = new HashMap<>();

        addToMapIfExist(brandData, locations);
        addToMapIfExist(brandData, discounts);
        addToMapIfExist(brandData, orders);
        addToMapIfExist(brandData, persons);
        addToMapIfExist(brandData, recommendations);
        addToMapIfExist(brandData, products);
        addToMapIfExist(brandData, specificities);
        addToMapIfExist(brandData, permissions);
        addToMapIfExist(brandData, menuTypes);
        addToMapIfExist(brandData, paymentTypes);
        addToMapIfExist(brandData, favorites);
        addToMapIfExist(brandData, clients);
        addToMapIfExist(brandData, deletionReasons);
        addToMapIfExist(brandData, guestTypes);

        // The restaurant is a single object, so it is wrapped in a one-element list to fit the
        // map's value type.
        if (restaurant != null) {
            List<Entity> rests = new ArrayList<>();
            rests.add(restaurant);
            brandData.put(restaurant.getTableName(), rests);
        }

        return brandData;
    }

    /**
     * The cast only changes the static type. The same list object goes into the map, so later
     * changes to the field's list show through it.
     */
    private void addToMapIfExist(Map<String, List<Entity>> map, List<? extends Entity> list) {
        if (list != null && !list.isEmpty())
            map.put(list.get(0).getTableName(), (List<Entity>) list);
    }

    /**
     * True when at least one list was non-empty or a restaurant was set; the whole map is built on
     * each call.
     */
    public boolean hasData() {
        return getBrandData().size() > 0;
    }
}
