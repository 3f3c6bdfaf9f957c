/*
 * Deserializes Product reflectively through a Gson with no Product adapter, then derives its menu
 * type.
 */
package ru.britezo.traktir.waiter.parse.gson.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.britezo.traktir.waiter.database.entity.MenuType;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;

public class ProductSerializer implements JsonDeserializer<Product> {

  private static int settings = GsonParser.SETTINGS_EXCLUDE_TRANSIENT | GsonParser.SETTINGS_BOOLEAN_AS_INT;

  public Product deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Gson gson = GsonParser.buildGson(settings);

    Product product = gson.fromJson(json, typeOfT);

    // menuType is always recomputed from trId by MenuType.getMenuTypeId, replacing any value the
    // reflective pass set.
    product.menuType = MenuType.getMenuTypeId(product.trId);

    return product;
  }

}
