/*
 * Turns an HTTP response from either Apache HttpClient or HttpURLConnection into a future of the
 * decoded body; subclasses supply decodeBody. Both processResponse overloads follow the same
 * order: record the status code, collect headers under lower-case names, reject status codes
 * outside the accepted set, then open the body and decode it by its content type. The status code
 * and headers stay in fields for subclasses to read, so one instance holds the state of the last
 * response it processed. When there is no body stream, the future completes with null.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.obsatro.navcloud.common.HttpUrlConnectionSupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common response processing for both plain and secure connections.
 *
 * @param <T> type of response body
 */
@ParametersAreNonnullByDefault
public abstract class ResponseHandler<T> {

  private final static Logger LOGGER = LoggerFactory.getLogger(ResponseHandler.class);

  /**
   * Null until a response is processed; afterwards each key is a lower-case header name mapping to
   * all of that header's values.
   */
  @Nullable
  private ImmutableMap<String, List<String>> headers;

  /**
   * Zero until processResponse runs.
   */
  private int responseCode;

  /**
   * Performs {@link org.apache.http.HttpResponse} processing of connection opened with Apache
   * HttpClient.
   *
   * @param connection     opened connection
   * @param responseStream response content stream
   */
  public ListenableFuture<T> processResponse(CloseableHttpResponse connection,
      @Nullable InputStream responseStream) throws IOException {
    // Headers are stored before validation, so they remain readable after a validation exception.
    processResponseMetadata(connection);
    processHeaders(connection);
    validateInitialResponseData();
    // The caller supplies the stream and decides whether it is decompressed; this path does not
    // inspect Content-Encoding.
    return processResponseBody(connection, responseStream);
  }

  /**
   * Performs {@link HttpURLConnection} processing of connection opened with HttpUrlConnection.
   *
   * @param connection opened connection
   */
  public ListenableFuture<T> processResponse(HttpURLConnection connection) throws IOException {
    processResponseMetadata(connection);
    processHeaders(connection);
    validateInitialResponseData();


    String contentEncodingHeader = connection.getHeaderField("Content-Encoding");

    // Decompression is chosen only when Content-Encoding is exactly "gzip"; any other value, or no
    // header at all, passes the stream through unchanged.
    return processResponseBody(connection, contentEncodingHeader != null && connection.getHeaderField("Content-Encoding").equals("gzip"));
  }

  protected final int getResponseCode() {
    return responseCode;
  }

  @Nullable
  protected final ImmutableMap<String, List<String>> getHeaders() {
    return headers;
  }

  protected abstract ListenableFuture<T> decodeBody(
      InputStream responseBody, MediaType contentType) throws IOException;

  private void processResponseMetadata(CloseableHttpResponse connection) throws IOException {
    responseCode = connection.getStatusLine().getStatusCode();
  }

  private void validateInitialResponseData() throws NavCloudCommunicationException {
    // Codes whose body a subclass may still need, including 400, 401, 404 and 409, go on to
    // decoding. Codes 500 and 503 raise NavCloudServerException, and any other code, e.g. 204 or
    // 403, raises NavCloudCommunicationException; both carry the response code.
    switch (responseCode) {
      case HttpURLConnection.HTTP_OK:
      case HttpURLConnection.HTTP_ACCEPTED:
      case HttpURLConnection.HTTP_CREATED:
      case HttpURLConnection.HTTP_CONFLICT:
      case HttpURLConnection.HTTP_NOT_FOUND:
      case HttpURLConnection.HTTP_BAD_REQUEST:
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        // error body might present. continue reading
        break;
      case HttpURLConnection.HTTP_INTERNAL_ERROR:
      case HttpURLConnection.HTTP_UNAVAILABLE:
        // server-side failure
        throw new NavCloudServerException("Internal server error", responseCode);
      default:
        //something we didn't expect
        throw new NavCloudCommunicationException("Unexpected response", responseCode);
    }
  }

  private void processHeaders(CloseableHttpResponse connection) {
    Map<String, List<String>> normalizedHeaders = new LinkedHashMap<String, List<String>>();
    for (final Header header : connection.getAllHeaders()) {
      // Names are lower-cased with Locale.US so matching does not depend on the default locale.
      // Repeated headers are added to one list in arrival order.
      String key = header.getName().toLowerCase(Locale.US);
      List<String> values = normalizedHeaders.get(key);
      if (values == null) {
        values = Lists.newArrayList();
        normalizedHeaders.put(key, values);
      }
      values.add(header.getValue());
    }
    headers = ImmutableMap.copyOf(normalizedHeaders);
  }

  private ListenableFuture<T> processResponseBody(CloseableHttpResponse connection,
                                                  @Nullable InputStream responseStream) throws IOException {

    ListenableFuture<T> body;

    if (responseStream != null) {
      Header contentTypeHeader = connection.getEntity().getContentType();
      // A missing Content-Type falls back to UTF-8 plain text; a malformed value makes
      // MediaType.parse throw IllegalArgumentException.
      body = decodeBody(
              responseStream,
              contentTypeHeader == null
                      ? MediaType.PLAIN_TEXT_UTF_8
                      : MediaType.parse(contentTypeHeader.getValue()));
    } else {
      // No stream means no body, so an already completed future holding null is returned.
      SettableFuture<T> sf = SettableFuture.create();
      sf.set(null);
      body = sf;
    }
    return body;
  }

  private void processResponseMetadata(HttpURLConnection connection) throws IOException {
    responseCode = HttpUrlConnectionSupport.retrieveResponseCode(connection);
  }

  private void processHeaders(HttpURLConnection connection) {
    ImmutableMap.Builder<String, List<String>> normalizedHeaderBuilder = ImmutableMap.builder();
    if (connection.getHeaderFields() != null) {
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        String key = entry.getKey();
        // HttpURLConnection reports the status line under a null key; it is skipped so that only
        // named headers are kept.
        if (key != null) {
          normalizedHeaderBuilder.put(key.toLowerCase(Locale.US), entry.getValue());
        }
      }
    }
    // Built anew for each response, replacing the previous headers.
    headers = normalizedHeaderBuilder.build();
  }

  private ListenableFuture<T> processResponseBody(HttpURLConnection connection, Boolean contentGzipped)
      throws IOException {

    InputStream responseStream;

    try {

      if(contentGzipped){
        // The GZIPInputStream constructor reads the gzip header, so an IOException from either
        // getInputStream or that header read leads to the error-stream path below.
        responseStream = new GZIPInputStream(connection.getInputStream());
      } else{
        responseStream = connection.getInputStream();
      }

    } catch (IOException e) { // error responses make connection.getInputStream() throw IOException
      // read the error stream instead and let the body decoding decide
      responseStream = connection.getErrorStream();
      // The error stream is null when the server sent no error body, and the body future then
      // completes with null. The error stream is passed on without gzip decoding.
      if(responseStream==null){
        LOGGER.warn("No stream is available to read from", e);
      }
    }
    ListenableFuture<T> body;
    if (responseStream != null) {
      // Uses the same Content-Type default and parsing as the Apache path.
      String contentType = connection.getContentType();
      body = decodeBody(
              responseStream,
              contentType == null ? MediaType.PLAIN_TEXT_UTF_8 : MediaType.parse(contentType));
    } else {
      SettableFuture<T> sf = SettableFuture.create();
      sf.set(null);
      body = sf;
    }
    return body;


  }

}
