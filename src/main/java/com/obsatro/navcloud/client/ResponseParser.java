package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Turns a ServerResponse into a typed object. Any status outside 200..299 becomes an exception
 * before Gson sees the body.
 */
class ResponseParser {

    private final Gson gson;

    public ResponseParser(Gson gson) {
        Preconditions.checkNotNull(gson);
        this.gson = gson;
    }

    /**
     * Builds the exception but does not throw it, so the caller decides to throw. The one
     * exception is a 401 whose error object has a "code", which is thrown directly from here.
     */
    private NavCloudCommunicationException parseErrorResponse(int responseCode, JsonElement json) {
        NavCloudCommunicationException e;
        if (!json.isJsonObject()) {
            e = new NavCloudCommunicationException("Unknown error encountered. The response json does not contain error object", responseCode);
        } else {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonObject errorJson = jsonObject.getAsJsonObject("error");

            if (errorJson != null) {
                String description = null;

                if (errorJson.has("description")) {
                    description = errorJson.get("description").getAsString();
                }

                if (errorJson.has("code")) {
                    int errorCode = errorJson.get("code").getAsInt();

                    // If server responded 401 it means credentials are not valid
                    if (responseCode == 401) {
                        // A 401 without "code" in the error object falls through to the plain
                        // NavCloudCommunicationException further down.
                        throw new NavCloudAuthorizationException(description, errorCode, responseCode);
                    }

                    // "reason" is read from the top-level object, not from inside "error".
                    String s = jsonObject.has("reason") ? ", Reason = " + jsonObject.get("reason").getAsString() : "";

                    // When "description" is absent, the message starts with the text "null".
                    e = new NavCloudCommunicationException(description + s, errorCode, responseCode);
                } else {
                    e = new NavCloudCommunicationException("Unknown error encountered. Error element doesn't contain 'code' element", responseCode);
                }

            } else {
                e = new NavCloudCommunicationException("Unknown error encountered. Json object doesn't contain 'error' element", responseCode);
            }
        }

        return e;
    }

    /**
     * Parse a response into a JSON message.
     * 
     * @param response serverResponse
     * @param clazz the class type
     * @return the JSON message object
     */
    public <T> T parseResponse(ServerResponse response, Class<T> clazz) {
        return gson.fromJson(getJsonResponse(response), clazz);
    }

    /**
     * Parse a response into a JSON message.
     * 
     * @param response serverResponse
     * @param type Type
     * @return the JSON message object
     */
    public <T> T parseResponse(ServerResponse response, Type type) {
        return gson.fromJson(getJsonResponse(response), type);
    }

    /**
     * Gets the json from a serverResponse, if the status is error, the exception will be
     * thrown
     * 
     * @param response Server response
     * @return The content of the body
     * @throws NavCloudCommunicationException
     */
    protected JsonElement getJsonResponse(ServerResponse response) {
        Preconditions.checkNotNull(response);
        int responseCode = response.getResponseCode();
        JsonElement json = response.getJsonResponse();
        // This runs before the status check, so an error response with an undecodable body is
        // reported as a decode failure, with no response code.
        if (json == null) {
            throw new NavCloudCommunicationException("Error processing NavCloud response, could not decode to json object");
        }
        // Only 2xx counts as success, e.g. 204 passes and 199 or 301 are treated as errors.
        if (responseCode < 200 || responseCode >= 300) {
            throw parseErrorResponse(responseCode, json);
        }
        return json;
    }

}
