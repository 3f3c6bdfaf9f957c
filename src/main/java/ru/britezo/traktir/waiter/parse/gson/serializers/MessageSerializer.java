/*
 * Maps Message to and from JSON through a reflective Gson pass, with the "id" property handled
 * explicitly in both directions.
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

import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class MessageSerializer implements JsonSerializer<Message>, JsonDeserializer<Message> {

  private String ID = "id";
  private static int settings = GsonParser.SETTINGS_EXCLUDE_TRANSIENT | GsonParser.SETTINGS_BOOLEAN_AS_INT;

  public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    Message message = gson.fromJson(json, typeOfT);
    // The cast requires a JSON object and throws ClassCastException for anything else. A present
    // "id" is read as a long and replaces whatever the reflective pass assigned; an absent one
    // leaves that value.
    JsonObject jo = (JsonObject) json;

    if (jo.has(ID)) {
      message.id = jo.get(ID).getAsLong();
    }

    return message;
  }

  public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = GsonParser.buildGson(settings);

    JsonObject jo = (JsonObject) gson.toJsonTree(src, typeOfSrc);

    // Writes id last, replacing any "id" the reflective tree already held.
    jo.addProperty(ID, src.id);

    return jo;
  }


}
