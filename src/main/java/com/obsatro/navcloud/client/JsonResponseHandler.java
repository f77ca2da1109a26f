/*
 * Turns an HTTP response body into a Gson JsonElement and returns it in an already-completed
 * future of ServerResponse, together with the response code and headers that the base handler
 * supplies. JSON bodies are parsed with the injected Gson. Plain-text bodies are wrapped in a
 * one-field object. Any other media type gives a null body. A non-null body on an HTTP 409
 * response is thrown as an exception instead of being returned. The base handler must have set its
 * headers before decodeBody runs, because buildServerResponse checks that they are non-null.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class JsonResponseHandler extends ResponseHandler<ServerResponse> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonResponseHandler.class);
    protected static final MediaType JSON = MediaType.create("application", "json");
    protected final Gson gson;

    public JsonResponseHandler(Gson gson) {
        this.gson = Preconditions.checkNotNull(gson);
    }

    /**
     * Throws IllegalStateException when the base handler has no headers yet; a null body is passed
     * through unchanged.
     */
    protected ListenableFuture<ServerResponse> buildServerResponse(@Nullable JsonElement body) {
        final ImmutableMap<String, List<String>> headers = getHeaders();

        Preconditions.checkState(headers != null);
        return Futures.<ServerResponse> immediateFuture(new ServerResponse(getResponseCode(), headers, body));
    }

    /**
     * Only HTTP 409 is rejected here, and every other response code passes through. For example, a
     * 409 with {"error":{"code":N}} throws NavCloudPrivacyConsentException if
     * ServerErrorCode.ERRORS maps N to InvalidPrivacyConsent, and otherwise throws
     * NavCloudCommunicationException carrying N, or -1 when no code is present.
     */
    private void validateBody(final JsonElement body) throws NavCloudCommunicationException {
        final int responseCode = getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
            final int errorCode = getErrorCode(body);
            if (ServerErrorCode.ERRORS.get(errorCode) == ServerErrorCode.InvalidPrivacyConsent) {
                throw new NavCloudPrivacyConsentException();
            }
            throw new NavCloudCommunicationException("Unexpected conflict", errorCode, HttpURLConnection.HTTP_CONFLICT);
        }
    }

    @Override
    protected ListenableFuture<ServerResponse> decodeBody(final InputStream stream, final MediaType type) throws IOException {
        JsonElement body;
        // JSON has no parameters, so any application/json type matches, whatever its charset.
        // PLAIN_TEXT_UTF_8 carries charset=utf-8, so text/plain without that parameter falls
        // through to the unknown branch.
        if (type.is(JSON)) {
            body = decodeJsonBody(stream, type);
        } else if (type.is(MediaType.PLAIN_TEXT_UTF_8)) {
            body = decodeTextBody(stream);
        } else {
            LOGGER.warn("Unknown response type from server: {}", type);
            body = null;
        }
        // A null body skips validation, so a 409 with an unknown media type is returned as an
        // ordinary response rather than thrown.
        if (body != null) {
            validateBody(body);
        }
        return buildServerResponse(body);
    }

    protected JsonElement decodeJsonBody(final InputStream stream, final MediaType type) throws IOException {
        return decodeJsonBody(this.gson, stream, type);
    }

    /**
     * Uses the charset declared in the content type, for example ISO-8859-1, and falls back to
     * UTF-8 when none is declared. Closer closes the readers and, through them, the stream. It
     * rethrows IOException as it is and keeps close failures from hiding the original error.
     */
    static JsonElement decodeJsonBody(final Gson gson, final InputStream stream, final MediaType type) throws IOException {
        final Closer closer = Closer.create();
        try {
            final Charset charset = type.charset().or(Charsets.UTF_8);
            final Reader reader = closer.register(new InputStreamReader(stream, charset));
            final JsonReader jsonReader = closer.register(new JsonReader(reader));
            return gson.<JsonElement> fromJson(jsonReader, JsonElement.class);
        } catch (final Throwable t) {
            throw closer.rethrow(t);
        } finally {
            closer.close();
        }
    }

    /**
     * Reads the whole stream into memory and always decodes it as UTF-8, producing
     * {"text_plain_result": "..."}, the field that NavCloudClient.TextPlainResponse reads.
     */
    protected static JsonObject decodeTextBody(final InputStream stream) throws IOException {
        final String response = new String(ByteStreams.toByteArray(stream), Charsets.UTF_8);
        final JsonObject pseudoResponse = new JsonObject();
        pseudoResponse.addProperty("text_plain_result", response);
        return pseudoResponse;
    }

    // Walks nested JSON objects along the given keys; null when the path cannot be followed.
    private static JsonElement getPath(JsonElement object, Iterator<String> path) {
        // The path must not be empty, and each call consumes one key. With keys error, code, the
        // body {"error":{"code":7}} gives the primitive 7, while {"error":"x"} gives null.
        Preconditions.checkArgument(path.hasNext());
        final JsonElement next;
        if (!object.isJsonObject()) {
            next = null;
        } else {
            final JsonElement found = object.getAsJsonObject().get(path.next());
            if (!path.hasNext()) {
                next = found;
            } else if (found == null || !found.isJsonObject()) {
                next = null;
            } else {
                next = getPath(found.getAsJsonObject(), path);
            }
        }
        return next;
    }

    /**
     * Returns -1 when the body is null, when the error.code path is absent, or when its value is
     * not a primitive.
     */
    private static int getErrorCode(@Nullable JsonElement jsonResponse) {
        int errorCode = -1;
        if (jsonResponse != null) {
            JsonElement errorCodeElement = getPath(jsonResponse, ImmutableList.of("error", "code").iterator());
            if (errorCodeElement != null && errorCodeElement.isJsonPrimitive()) {
                errorCode = errorCodeElement.getAsInt();
            }
        }
        return errorCode;
    }
}
