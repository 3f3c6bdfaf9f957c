/*
 * Builds Gson instances from a bitmask of SETTINGS_ flags and caches one per distinct mask value.
 * getGsonBuilder tests each flag on its own, so flags combine. SETTINGS_TRAKTIR alone turns on
 * transient exclusion, booleans as integers, and the Product, UserPermission, Location and
 * Favorite adapters; the narrower flags each add one adapter. The entity serializers call
 * buildGson with only SETTINGS_EXCLUDE_TRANSIENT | SETTINGS_BOOLEAN_AS_INT. That configuration
 * registers no entity adapter, so their inner parse maps fields reflectively instead of calling
 * back into the serializer.
 */
package ru.britezo.traktir.waiter.parse.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.entity.UserPermission;
import ru.britezo.traktir.waiter.parse.gson.serializers.BooleanAsIntSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.FavoritesSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.LocationSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.MessageSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.OrderSyncSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.PermissionSerializer;
import ru.britezo.traktir.waiter.parse.gson.serializers.ProductSerializer;

public class GsonParser {


  /**
   * Each value is a separate bit, so masks can be OR-ed. SETTINGS_DEFAULT matches no branch in
   * getGsonBuilder and yields a plain builder.
   */
  public static final int SETTINGS_DEFAULT          = 1;
  public static final int SETTINGS_BOOLEAN_AS_INT   = 2;
  public static final int SETTINGS_EXCLUDE_TRANSIENT = 4;
  public static final int SETTINGS_TRAKTIR          = 8;
  public static final int SETTINGS_ORDER_SYNC       = 16;
  public static final int SETTINGS_FAVORITE_SYNC    = 32;
  public static final int SETTINGS_TRAKTIR_PRODUCT  = 64;
  public static final int SETTINGS_TRAKTIR_PERMISSION  = 128;
  public static final int SETTINGS_MESSAGES  = 256;

  /**
   * Keyed by the raw mask, so masks that configure the same result, such as 8 and 8 | 4, still get
   * separate Gson instances.
   */
  private static Map<Integer, Gson> gsonHash = new HashMap<>();

  /**
   * Returns the cached Gson for this exact mask, or builds, stores and returns a new one; only the
   * first call per mask pays the builder cost.
   */
  public static Gson buildGson(int settings) {
    Gson gson;
    if (gsonHash.containsKey(settings)) {
      gson = gsonHash.get(settings);
    } else {
      GsonBuilder builder = getGsonBuilder(settings);
      gson = builder.create();
      gsonHash.put(settings, gson);
    }

    return gson;
  }

  public static GsonBuilder getGsonBuilder(int settings) {
    GsonBuilder builder = new GsonBuilder();

    if (settingsHasFlags(settings, SETTINGS_EXCLUDE_TRANSIENT)) {
      builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
    }

    if (settingsHasFlags(settings, SETTINGS_BOOLEAN_AS_INT)) {
      BooleanAsIntSerializer booleanAsIntAdapter = new
          BooleanAsIntSerializer();
      builder.registerTypeAdapter(Boolean.class, booleanAsIntAdapter);
      builder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);
    }

    if (settingsHasFlags(settings, SETTINGS_TRAKTIR)) {
      builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);

      BooleanAsIntSerializer booleanAsIntAdapter = new BooleanAsIntSerializer();
      builder.registerTypeAdapter(Boolean.class, booleanAsIntAdapter);
      builder.registerTypeAdapter(boolean.class, booleanAsIntAdapter);


      builder.registerTypeAdapter(Product.class, new ProductSerializer());
      builder.registerTypeAdapter(UserPermission.class, new PermissionSerializer());
      builder.registerTypeAdapter(Location.class, new LocationSerializer());
      builder.registerTypeAdapter(Favorite.class, new FavoritesSerializer());
    }

    if (settingsHasFlags(settings, SETTINGS_TRAKTIR_PERMISSION)) {
      builder.registerTypeAdapter(UserPermission.class, new PermissionSerializer());
    }
    if (settingsHasFlags(settings, SETTINGS_MESSAGES)) {
      builder.registerTypeAdapter(Message.class, new MessageSerializer());
    }

    if (settingsHasFlags(settings, SETTINGS_TRAKTIR_PRODUCT)) {
      builder.registerTypeAdapter(Product.class, new ProductSerializer());
    }

    if (settingsHasFlags(settings, SETTINGS_ORDER_SYNC)) {
      builder.registerTypeAdapter(Order.class, new OrderSyncSerializer());
    }

    if (settingsHasFlags(settings, SETTINGS_FAVORITE_SYNC)) {
      builder.registerTypeAdapter(Favorite.class, new FavoritesSerializer());
    }
    return builder;
  }

  /**
   * Returns true as soon as any listed flag has all its bits set in settings. Example: settings 10
   * (8 | 2) matches flag 2, since 2 & 10 = 2, but not flag 4, since 4 & 10 = 0. With no flags
   * passed it returns false.
   */
  private static boolean settingsHasFlags(int settings, int ... flags) {
    boolean result = false;
    for (int flag : flags) {

      if (flag == (flag & settings)) {
        result = true;
        break;
      }
    }
    return result;
  }
}
