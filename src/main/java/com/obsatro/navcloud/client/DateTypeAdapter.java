/*
 * Converts java.util.Date to and from JSON for Gson. serialize writes the first pattern.
 * deserialize takes a JSON number as milliseconds since the epoch, or else tries each pattern in
 * order until one parses. format builds a new SimpleDateFormat on every call, so no formatter
 * instance is shared between calls or threads. Each formatter is fixed to UTC and the US locale.
 */
package com.obsatro.navcloud.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates as NavCloud does: ISO-8601 in UTC with milliseconds ({@code 2015-07-14T07:55:43.271Z}). Reads that
 * form, the same without milliseconds, and numbers of milliseconds since the epoch.
 */
class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Order matters: the first entry is the form written and the first tried when reading. The
     * second is the fallback for text without milliseconds, which fails the first pattern at the
     * missing dot.
     */
    private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" };

    private static DateFormat format(String pattern) {
        final DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // The quoted 'Z' in the patterns is only literal text, not a zone the formatter reads.
        // Without setting UTC here, the JVM default zone would shift every written and parsed
        // value.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(format(PATTERNS[0]).format(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        // A number skips the patterns entirely and is taken as milliseconds since the epoch.
        if (primitive.isNumber()) {
            return new Date(primitive.getAsLong());
        }
        final String text = primitive.getAsString();
        for (final String pattern : PATTERNS) {
            try {
                // A ParseException only moves on to the next pattern; the loop returns at the
                // first pattern that parses.
                return format(pattern).parse(text);
            } catch (final ParseException e) {
                // try the next form
            }
        }
        // Reached only when every pattern failed; the message carries the rejected text.
        throw new JsonParseException("Not a NavCloud date: " + text);
    }
}
