/*
 * Volley GET request that turns the response body into text, inflating it first when a
 * Content-Encoding header mentions gzip, and lets a Gson limited to @Expose fields map that text
 * onto the target class. parseNetworkResponse runs on a Volley network thread and turns IO or JSON
 * failures into a ParseError. deliverResponse then hands the parsed object to the listener.
 * Headers and params are passed on as given, except that null headers become an empty map.
 */
package com.obsatro.mydrive.commons.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A Volley GET request whose JSON answer (gzipped or not) Gson parses into the given class
 * (its {@code @Expose} fields).
 *
 * @param <T> the class of the parsed answer.
 */
public class GsonRequest<T> extends Request<T> {

    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String GZIP = "gzip";

    // the answer models mark their JSON fields with @Expose
    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Map<String, String> mParams;
    private final Response.Listener<T> mListener;

    public GsonRequest(final String url, final Class<T> clazz, final Map<String, String> headers,
                       final Map<String, String> params, final Response.Listener<T> listener,
                       final Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mParams = params;
        mListener = listener;
    }

    protected Class<T> getClazz() {
        return mClazz;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map becomes an empty one, so Volley adds no extra headers.
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            // Gzip bodies are inflated first; plain ones are decoded with the Content-Type
            // charset, which Volley's parser sets to ISO-8859-1 when none is given.
            final String json = isGziped(response.headers) ? ungzipResponse(response)
                    : new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry from the response headers lets Volley's cache reuse this response.
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JsonSyntaxException e) {
            // Unzip errors, unknown charsets and malformed JSON all become ParseError, which
            // Volley passes to the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(final T response) {
        mListener.onResponse(response);
    }

    protected boolean isGziped(final Map<String, String> headers) {
        if (headers != null) {
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                if (CONTENT_ENCODING.equalsIgnoreCase(header.getKey()) && header.getValue() != null
                        && header.getValue().toLowerCase().contains(GZIP)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String ungzipResponse(final NetworkResponse response) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data))) {
            // Reads 4 KB at a time until end of stream; try-with-resources closes the gzip stream
            // even if inflating fails part way.
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        // The charset comes from the response headers, since gzip only compresses the bytes.
        return new String(out.toByteArray(), HttpHeaderParser.parseCharset(response.headers));
    }
}
