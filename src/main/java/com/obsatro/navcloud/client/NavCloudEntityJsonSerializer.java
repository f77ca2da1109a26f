/*
 * Converts NavCloud entities to and from Gson JSON trees, placing the entity's tag and timestamp
 * beside the value's own properties. Serialization asks putValue for a JSON object, which
 * subclasses may reshape, and then adds the "_tag" and "_timestamp" members. Deserialization hands
 * the tree to the subclass's parseJson and then runs validateFields on the result. validateFields
 * walks fields reflectively and rejects empty strings in fields marked JsonNotEmptyString. getTag
 * and getTimestamp let parseJson read back the two members that serialize writes.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Strings;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obsatro.navcloud.client.domain.NavCloudEntity;
import com.obsatro.navcloud.client.json.JsonNotEmptyString;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import static java.lang.String.format;
import static java.lang.reflect.Modifier.isStatic;
import static java.lang.reflect.Modifier.isTransient;

@ParametersAreNonnullByDefault
public abstract class NavCloudEntityJsonSerializer<T> implements JsonSerializer<NavCloudEntity<T>>,
    JsonDeserializer<NavCloudEntity<T>> {

  /**
   * These names must match the literals written in serialize so that getTag and getTimestamp find
   * what was written.
   */
  protected static final String TAG = "_tag";
  protected static final String TIMESTAMP = "_timestamp";

  @Override
  public JsonElement serialize(NavCloudEntity<T> navCloudEntity, Type typeOfId,
      JsonSerializationContext context) {
    JsonObject jsonValue = putValue(navCloudEntity, context);
    // JsonObject.add replaces an existing member, so a value property named "_tag" or "_timestamp"
    // is overwritten by the entity's metadata.
    jsonValue.add("_tag", context.serialize(navCloudEntity.getTag()));
    Date timeStamp = navCloudEntity.getTimeStamp();
    jsonValue.add("_timestamp", context.serialize(timeStamp));
    return jsonValue;
  }


  @Override
  public final NavCloudEntity<T> deserialize(
      JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
      throws JsonParseException {
    NavCloudEntity<T> entity = parseJson(jsonElement, type, jsonDeserializationContext);
    // Validation always follows parsing, and the method is final, so a subclass's parseJson result
    // cannot bypass the empty-string checks.
    return validateFields(entity);
  }

  protected abstract NavCloudEntity<T> parseJson(JsonElement json, Type typeOfT, JsonDeserializationContext jdc);


  /**
   * Checks the target's instance fields, including inherited ones, and returns the same object
   * unchanged when all pass; a null target is returned as is. Only non-null field values are
   * inspected.
   */
  protected final <T> T validateFields(@Nullable T target) throws JsonParseException {
    if (target != null) {
      List<Field> allFields = getAllFields(target.getClass());
      for (final Field f : allFields) {
        if (!isStatic(f.getModifiers()) && !isTransient(f.getModifiers())) {
          try {
            f.setAccessible(true);
            Object fieldValue = f.get(target);
            if (fieldValue != null) {
              if (f.getAnnotation(JsonNotEmptyString.class) != null) {
                Class c = fieldValue.getClass();
                // The check applies only when the runtime class is exactly String; a value of ""
                // throws, naming the field.
                if (String.class == c && Strings.isNullOrEmpty((String) fieldValue)) {
                  throw new JsonParseException(format("Field %s can't be null or empty.", f.getName()));
                }
              }

              // Recursion happens only for fields declared in classes under the
              // com.obsatro.navcloud packages, so fields of library superclasses are not walked.
              if (f.getDeclaringClass().getPackage().getName().startsWith("com.obsatro.navcloud")) {
                if (Collection.class.isAssignableFrom(fieldValue.getClass())) {
                  // Elements of a collection are validated when their own class is in those
                  // packages, e.g. each POIFile in a POIs set.
                  for(Object element: (Collection) fieldValue){
                    if (isNavCloudValue(element)) {
                      validateFields(element);
                    }
                  }
                }

                if (isNavCloudValue(fieldValue)) {
                  validateFields(fieldValue);
                }
              }
            }
          } catch (IllegalAccessException e) {
            // If reflective access still fails after setAccessible, the error becomes a
            // JsonParseException naming the field and the class.
            throw new JsonParseException(
                format("Failed to extract field %s value of %s", f.getName(),
                    target.getClass().getSimpleName()));
          }
        }
      }
    }
    return target;
  }

  private static boolean isNavCloudValue(@Nullable Object value) {
    if (value == null) {
      return false;
    }
    // Class.getPackage can return null, e.g. for arrays; such values count as not NavCloud.
    Package p = value.getClass().getPackage();
    return p != null && p.getName().startsWith("com.obsatro.navcloud");
  }

  /**
   * Lists the type's declared fields first, then those of each superclass; recursion stops where
   * getSuperclass returns null. Fields of every visibility are included.
   */
  public static List<Field> getAllFields(Class<?> type) {
    List<Field> fields = new LinkedList<Field>();
    for (Field field : type.getDeclaredFields()) {
      fields.add(field);
    }
    if (type.getSuperclass() != null) {
      fields.addAll(getAllFields(type.getSuperclass()));
    }
    return fields;
  }

  protected JsonObject putValue(
      NavCloudEntity<T> navCloudEntity, JsonSerializationContext context) {
    // The default form requires the value to serialize to a JSON object; getAsJsonObject throws
    // IllegalStateException for an array or primitive, which is why set-valued entities override
    // this.
    return context.serialize(
        navCloudEntity.getValue()).getAsJsonObject();
  }

  protected Date getTimestamp(JsonDeserializationContext context, JsonObject jsonObject) {
    JsonElement timestampJson = jsonObject.get(TIMESTAMP);
    return context.deserialize(timestampJson, Date.class);
  }

  @Nullable
  protected String getTag(JsonObject jsonObject) {
    JsonElement tagJson = jsonObject.get(TAG);
    // A missing "_tag" member yields a null tag.
    return tagJson != null ? tagJson.getAsString() : null;
  }
}
