/*
 * Reads and writes POIs entities as a JSON object whose "pois" member holds the file array next to
 * "_tag" and "_timestamp". Serialization comes from the set serializer using the key from
 * getValueKey, and parseJson reads that same key back, so both directions share one name. The
 * parsed entity then goes through the base class's field validation.
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.obsatro.navcloud.client.domain.POIFile;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Set;

public class POIsJsonSerializerDeserializer extends NavCloudEntitySetJsonSerializer<Set<POIFile>> {

  private static final String VALUE = "pois";

  @Override
  public POIs parseJson(
      JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject jsonTree = json.getAsJsonObject();
    Set<POIFile> poiFiles = getValue(context, jsonTree);
    String tag = getTag(jsonTree);
    Date timestamp = getTimestamp(context, jsonTree);
    return new POIs(poiFiles, timestamp, tag);
  }

  private Set<POIFile> getValue(JsonDeserializationContext context, JsonObject jsonObject) {
    JsonElement poiListJson = jsonObject.get(getValueKey());
    // The anonymous TypeToken subclass keeps the generic Set<POIFile> type, so Gson deserializes
    // the elements as POIFile objects.
    Type type = new TypeToken<Set<POIFile>>(){}.getType();
    return context.deserialize(poiListJson, type);
  }

  @Override
  protected String getValueKey() {
    return VALUE;
  }
}
