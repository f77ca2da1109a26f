/*
 * Wraps a set-valued entity's serialized array in an object under a subclass-chosen key, because
 * the base serializer needs an object to which it can add "_tag" and "_timestamp".
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.obsatro.navcloud.client.domain.NavCloudEntity;

public abstract class NavCloudEntitySetJsonSerializer<T> extends NavCloudEntityJsonSerializer<T> {
  protected abstract String getValueKey();

  @Override
  protected JsonObject putValue(
      NavCloudEntity<T> navCloudEntity, JsonSerializationContext context) {
    JsonObject result = new JsonObject();

    JsonArray jsonValue = context.serialize(
        navCloudEntity.getValue()).getAsJsonArray();
    result.add(getValueKey(), jsonValue);
    return result;
  }

}
