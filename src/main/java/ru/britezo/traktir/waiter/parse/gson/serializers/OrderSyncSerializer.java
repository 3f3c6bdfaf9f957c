/*
 * Converts Order for sync. The order id travels under the JSON name "mo_id" in both directions,
 * and several properties are trimmed from the outgoing tree.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class OrderSyncSerializer implements JsonSerializer<Order>, JsonDeserializer<Order> {

  public static final String ID = "mo_id";



  private static int settings =
      GsonParser.SETTINGS_EXCLUDE_TRANSIENT |
      GsonParser.SETTINGS_BOOLEAN_AS_INT;

  public Order deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    Order order = gson.fromJson(json, typeOfT);
    JsonObject jo = json.getAsJsonObject();

    // When "mo_id" is absent, the id from the reflective parse stays untouched.
    if (jo.has(ID)) {
      order.id = jo.get(ID).getAsLong();
    }



    return order;
  }

  public JsonElement serialize(Order src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = GsonParser.buildGson(settings);

    JsonObject jo = (JsonObject) gson.toJsonTree(src, typeOfSrc);
    jo.addProperty(ID, src.id);

    // discounts and printer_command are never sent.
    jo.remove("discounts");
    jo.remove("printer_command");

    // The marker properties stay only when clientId is 0 and clientMarkerId is non-empty. clientId
    // 5 drops them; clientId 0 with marker "T7" keeps them; clientId 0 with an empty marker drops
    // them.
    if (src.clientId != 0 || TextUtils.isEmpty(src.clientMarkerId)) {
      jo.remove("client_marker_id");
      jo.remove("client_marker_type");
    }

    return jo;
  }


}
