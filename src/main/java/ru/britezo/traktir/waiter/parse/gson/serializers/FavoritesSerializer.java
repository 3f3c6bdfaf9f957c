/*
 * Converts Favorite objects to and from JSON, translating type between the string names and the
 * integer codes 0 to 3 used in the JSON. Both directions start with a reflective pass through a
 * Gson that has no Favorite adapter, then patch the resulting object or tree.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class FavoritesSerializer implements JsonSerializer<Favorite>, JsonDeserializer<Favorite> {

  private static final String TYPE = "type";

  private static final String TYPE_STR_PRODUCT = "products";
  private static final String TYPE_STR_RESTAURANTS = "restaurants";
  private static final String TYPE_STR_LOCATIONS = "locations";
  private static final String TYPE_STR_ORDERS = "orders";

  private static final int TYPE_INT_PRODUCT = 0;
  private static final int TYPE_INT_RESTAURANTS = 1;
  private static final int TYPE_INT_LOCATIONS = 2;
  private static final int TYPE_INT_ORDERS = 3;


  private static int settings = GsonParser.SETTINGS_EXCLUDE_TRANSIENT | GsonParser.SETTINGS_BOOLEAN_AS_INT;

  /**
   * Reads JSON "type" as an integer and maps it to its name; an unknown code gives an empty
   * string. When the key is absent, the value from the reflective pass stays. Every result is
   * marked STATUS_SYNC_OK.
   */
  public Favorite deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    Favorite favorite = gson.fromJson(json, typeOfT);
    JsonObject jo = json.getAsJsonObject();

    if (jo.has(TYPE)) {
      favorite.type = toStringType(jo.get(TYPE).getAsInt());
    }

    favorite.setSyncStatus(SyncEntity.STATUS_SYNC_OK);

    return favorite;
  }

  /**
   * Overwrites "type" with its integer code, for example "locations" becomes 2 and any unknown
   * name becomes -1. src.type must not be null, because a switch on a null String throws
   * NullPointerException.
   */
  public JsonElement serialize(Favorite src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = GsonParser.buildGson(settings);

    JsonObject jo = (JsonObject) gson.toJsonTree(src, typeOfSrc);

    jo.addProperty(TYPE, toIntType(src.type));

    // "active" is sent only when it is false; a true value is dropped. The bookkeeping properties
    // below are always removed, and removing a property that is missing has no effect.
    if (src.active) {
      jo.remove("active");
    }
    jo.remove("pin_hash");

    jo.remove("sync_status");
    jo.remove("sync_date");

    jo.remove("info");

    return jo;
  }

  private String toStringType(int type) {
    String strType = "";
    switch (type) {
      case TYPE_INT_PRODUCT:
        strType = TYPE_STR_PRODUCT;
        break;
      case TYPE_INT_RESTAURANTS:
        strType = TYPE_STR_RESTAURANTS;
        break;
      case TYPE_INT_LOCATIONS:
        strType = TYPE_STR_LOCATIONS;
        break;
      case TYPE_INT_ORDERS:
        strType = TYPE_STR_ORDERS;
        break;
    }
    return strType;
  }

  private int toIntType(String type) {
    int intType = -1;
    switch (type) {
      case TYPE_STR_PRODUCT:
        intType = TYPE_INT_PRODUCT;
        break;
      case TYPE_STR_RESTAURANTS:
        intType = TYPE_INT_RESTAURANTS;
        break;
      case TYPE_STR_LOCATIONS:
        intType = TYPE_INT_LOCATIONS;
        break;
      case TYPE_STR_ORDERS:
        intType = TYPE_INT_ORDERS;
        break;
      default:
        break;
    }
    return intType;
  }


}
