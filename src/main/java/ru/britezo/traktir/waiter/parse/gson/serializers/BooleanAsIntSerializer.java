/*
 * Gson adapter for Boolean: writes the numbers 1 and 0, and reads JSON booleans, numbers or
 * strings.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The server writes booleans as 1/0: they are read and written that way.
 */
public class BooleanAsIntSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        // A null Boolean is written as 0, not as JSON null: TRUE gives 1, while FALSE and null
        // give 0.
        return new JsonPrimitive(src != null && src ? 1 : 0);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Objects and arrays cannot be read here, because getAsJsonPrimitive throws for them.
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            // getAsInt drops any fraction, so 0.5 becomes 0 and reads as false, while 2 or -1 read
            // as true.
            return value.getAsInt() != 0;
        }
        // The string is trimmed first, so " TRUE " and "1" read as true; "yes", "2" and "0" read
        // as false.
        String text = value.getAsString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }
}
