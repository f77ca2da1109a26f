package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Immutable holder for one HTTP reply: the status code, the headers and the parsed JSON body. Only
 * the body may be absent.
 */
@ParametersAreNonnullByDefault
class ServerResponse {

    private final int responseCode;
    private final ImmutableMap<String, List<String>> headers;
    @Nullable
    private final JsonElement jsonResponse;

    /**
     * Stores a response of the server.
     *
     * @param responseCode The HTTP response code.
     * @param headers Any headers submitted by the server.
     * @param jsonResponse The response body as parsed Json. May be {@code null}.
     */
    public ServerResponse(int responseCode, ImmutableMap<String, List<String>> headers, @Nullable JsonElement jsonResponse) {
        // Null headers fail here with NullPointerException, so getHeaders never returns null.
        Preconditions.checkNotNull(headers);

        this.responseCode = responseCode;
        this.headers = headers;
        this.jsonResponse = jsonResponse;
    }

    /**
     * @return The HTTP response code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return Any HTTP headers submitted in the response.
     */
    public ImmutableMap<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * @return The JSON response, may be {@code null}.
     */
    @Nullable
    public JsonElement getJsonResponse() {
        return jsonResponse;
    }
}
