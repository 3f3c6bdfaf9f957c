/*
 * Deserializes Location reflectively through a Gson with no Location adapter, then strips
 * surrounding whitespace from markerId.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class LocationSerializer implements JsonDeserializer<Location> {

  private static int settings = GsonParser.SETTINGS_EXCLUDE_TRANSIENT | GsonParser.SETTINGS_BOOLEAN_AS_INT;

  public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    Location location = gson.fromJson(json, typeOfT);
    // isEmpty covers both null and "", so trim runs only on a non-empty string. " A12 " becomes
    // "A12", and an all-blank string becomes empty.
    if (!TextUtils.isEmpty(location.markerId)) {
      location.markerId = location.markerId.trim();
    }
    return location;
  }


}
