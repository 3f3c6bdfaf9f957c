/*
 * Deserializes UserPermission reflectively, then rewrites discountsIds as a list of quoted items.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.britezo.traktir.waiter.database.entity.UserPermission;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class PermissionSerializer implements JsonDeserializer<UserPermission> {

  private static int settings = GsonParser.SETTINGS_EXCLUDE_TRANSIENT | GsonParser.SETTINGS_BOOLEAN_AS_INT;

  @Override
  public UserPermission deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    UserPermission userPermission = gson.fromJson(json, typeOfT);
    // Wraps each comma-separated item in single quotes: "1,2,3" becomes "'1','2','3'" and ""
    // becomes "''". Spaces around items stay inside the quotes. discountsIds must be non-null
    // after parsing, or replace throws NullPointerException.
    userPermission.discountsIds = "'" + userPermission.discountsIds.replace(",", "','") + "'";


    return userPermission;
  }
}
