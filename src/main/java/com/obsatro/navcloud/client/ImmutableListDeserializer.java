/*
 * Lets Gson fill ImmutableList fields. It works out the element type from the requested type, has
 * the context read the JSON array as an ordinary List of that type, then copies that list into an
 * ImmutableList.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads a JSON array into an {@link ImmutableList} of the declared element type.
 */
class ImmutableListDeserializer implements JsonDeserializer<ImmutableList<?>> {

    @Override
    public ImmutableList<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // For ImmutableList<Foo> the first type argument, Foo, is used. A raw ImmutableList
        // carries no argument, so the elements fall back to Object and Gson chooses their types
        // itself.
        final Type elementType = typeOfT instanceof ParameterizedType
                ? ((ParameterizedType) typeOfT).getActualTypeArguments()[0] : Object.class;
        final List<?> list = context.deserialize(json, TypeToken.getParameterized(List.class, elementType).getType());
        // ImmutableList admits no null elements, so copyOf throws a NullPointerException if the
        // array held a JSON null.
        return ImmutableList.copyOf(list);
    }
}
