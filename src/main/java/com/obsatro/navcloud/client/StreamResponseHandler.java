/*
 * Handles the HTTP response to a streaming request. Error bodies become exceptions, and a
 * successful JSON response is read on its own thread, line by line. decodeBody picks the path from
 * the content type and response code. parseResponseBody starts an AsyncReader and returns its
 * SettableFuture, which is both the result and the way to stop reading. The reader runs each chunk
 * through the fragment preprocessor, splits the bytes at CRLF, passes JSON objects to the
 * StreamCallback and treats empty lines as heartbeats; the future ends with null at end of stream
 * or with an exception on failure.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.MediaType;
import com.google.common.primitives.Bytes;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response handler for monitoring the change feed. Runs in an asynchronous thread for as long as the stream remains
 * connected. Decoded JSON objects are passed onto a callback.
 */
public class StreamResponseHandler extends JsonResponseHandler {

    /**
     * Size of the read buffer in bytes. A line longer than this spans several reads and is put
     * back together from the leftover bytes.
     */
    private static final int MAX_READ_SIZE = 1024;
    /**
     * Starting value for "no leftover bytes", so the reader's length check works before the first
     * partial line exists.
     */
    protected static final byte[] EMPTY_ARRAY = new byte[0];
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamResponseHandler.class);
    /**
     * Each line on the stream ends with CRLF, and a line holding only CRLF is a heartbeat.
     */
    private static final byte[] LINE_SEP = new byte[]{ '\r', '\n' };

    /**
     * Receives every decoded object and heartbeat. It is called on the reader thread, not on the
     * thread that called decodeBody.
     */
    private final StreamCallback callback;

    /**
     * Callback interface for processing stream elements.
     */
    public interface StreamCallback {
        /**
         * Called when a valid JSON object arrives on the stream.
         */
        void onJsonObject(JsonObject jsonObject);

        /**
         * Called each time a HTTP heartbeat arrives on the stream.
         *
         * @param controller The controller for the stream. Can be used to stop the stream.
         */
        void onHeartBeat(Future<?> controller);
    }

    /**
     * @param gson The JSON decoder.
     * @param callback The callback invoked on receiving any elements from the stream.
     */
    public StreamResponseHandler(Gson gson, StreamCallback callback) {
        super(gson);
        // A null callback fails here at construction instead of later on the reader thread.
        this.callback = Preconditions.checkNotNull(callback);
    }

    @Override
    protected ListenableFuture<ServerResponse> decodeBody(InputStream httpBodyInputStream, MediaType contentType)
            throws IOException {

        ListenableFuture<ServerResponse> futureResult;

        // A JSON body can be an error report or the start of the stream, so the response code
        // decides; only codes 200 to 299 start streaming.
        if (contentType.is(JSON)) {
            //The server uses a JSON body to indicate an error when initiating the connection
            if (getResponseCode() < HttpURLConnection.HTTP_OK
                    || getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {

                // The error body is buffered in full and handed to ResponseParser, which may throw
                // its own exception for the parsed error. If getJsonResponse returns normally, the
                // generic server exception is thrown instead, so this branch never returns a
                // future.
                final ResponseParser responseParser = new ResponseParser(gson);
                //read the whole body into a separate copy before parsing it
                byte[] streamCopy = ByteStreams.toByteArray(httpBodyInputStream);

                try {
                    responseParser.getJsonResponse(
                            buildServerResponse(decodeJsonBody(new ByteArrayInputStream(streamCopy), JSON)).get()
                    );
                    throw createGenericServerException();
                } catch (ExecutionException | InterruptedException e) {
                    // A failure while building or waiting for the decoded error response also ends
                    // in the generic exception.
                    throw createGenericServerException();
                }
            } else {
                //start processing the stream and return
                futureResult = parseResponseBody(httpBodyInputStream);
            }
        } else if (contentType.is(MediaType.PLAIN_TEXT_UTF_8)) {
            // A plain-text reply is always treated as a failure here, and its body text and
            // response code go into the exception.
            throw new NavCloudCommunicationException(
                    "Unexpected text response to streaming request: " + decodeTextBody(httpBodyInputStream).toString(),
                    getResponseCode()
            );
        } else {
            // Any other content type is logged and answered with a future already completed with
            // null, so no reader thread starts and the callback is never called.
            LOGGER.warn("Unknown response type from server: {}", contentType);
            final SettableFuture<ServerResponse> settableFuture = SettableFuture.create();
            settableFuture.set(null);
            futureResult = settableFuture;
        }
        return futureResult;
    }

    /**
     * Called once per reader run. The default copies the first size bytes because the reader
     * reuses one buffer for every read, so a returned array must not share it; with 300 bytes read
     * it returns a new 300-byte array.
     */
    FragmentPreprocessor getFragmentPreProcessor() {
        return new FragmentPreprocessor() {
            // default is to return a copy of the bytes read
            @Override
            public byte[] process(byte[] src, int size) {
                return Arrays.copyOfRange(src, 0, size);
            }
        };
    }

    /**
     * Carries the current response code so callers can tell which status rejected the stream.
     */
    NavCloudServerException createGenericServerException() {
        return new NavCloudServerException("Failed to initiate streaming connection", getResponseCode());
    }

    ListenableFuture<ServerResponse> parseResponseBody(InputStream inputStream) throws IOException {
        SettableFuture<ServerResponse> readerController = SettableFuture.create();
        AsyncReader reader = new AsyncReader(inputStream, readerController);
        // One new thread per stream. Cancelling the returned future is seen only between reads, so
        // a read that is blocked keeps the thread alive until data arrives, the stream ends or the
        // socket times out.
        new Thread(reader, "Async stream reader").start();

        //this future can now be used to cancel the reader
        return readerController;
    }

    /**
     * Asynchronously parses the response data from an input stream.
     */
    @ParametersAreNonnullByDefault
    class AsyncReader implements Runnable {

        private final InputStream inputStream;
        private final SettableFuture<?> controller;

        /**
         * Both arguments are required; the controller is completed or failed by run and is polled
         * for cancellation throughout.
         */
        public AsyncReader(InputStream inputStream, SettableFuture<?> controller) {
            this.inputStream = Preconditions.checkNotNull(inputStream);
            this.controller = Preconditions.checkNotNull(controller);
        }

        @Override
        public void run() {
            try {
                final byte[] buffer = new byte[MAX_READ_SIZE];
                // Holds the bytes after the last CRLF seen, which are an unfinished line waiting
                // for the rest of its data.
                byte[] remainingData = EMPTY_ARRAY;
                // Obtained once per run and applied to every chunk in the order it was read.
                FragmentPreprocessor fragmentPreProcessor = getFragmentPreProcessor();

                while (!controller.isCancelled()) {
                    final int numRead = inputStream.read(buffer);

                    // End of stream completes the future normally with null; any unfinished
                    // leftover line is dropped.
                    if (numRead == -1) {
                        controller.set(null);
                        break;
                    }

                    byte[] newData = fragmentPreProcessor.process(buffer, numRead);
                    // Leftover bytes are put in front of the new chunk, so a line, or a CRLF split
                    // across two reads, is found once the rest arrives.
                    if (remainingData.length > 0) {
                        newData = Bytes.concat(remainingData, newData);
                    }
                    remainingData = processReceivedData(newData);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Async reader finished. (Cancelled: {})", controller.isCancelled());
                }
            } catch (final SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so this catch must stay
                // before the general one to map timeouts to the timeout exception.
                controller.setException(
                        NavCloudCommunicationException.withCause(
                                new NavCloudConnectionTimeoutException(),
                                e
                        )
                );
            } catch (final IOException e) {
                controller.setException(
                        NavCloudCommunicationException.withCause(
                                new NavCloudConnectionException("Error reading streaming response"),
                                e
                        )
                );
            } catch (final Throwable t) {
                // Any other throwable, including a runtime exception from the callback, fails the
                // future with the original throwable.
                LOGGER.debug("Streaming aborted due to exception", t);
                controller.setException(t);
            }
        }

        /**
         * Consumes every complete line and returns the unfinished tail. For example, '{"a":1}'
         * CRLF CRLF '{"b"' decodes the object at lineEnd 7, then finds lineEnd 0 and sends a
         * heartbeat, then returns '{"b"' because no CRLF follows it.
         */
        private byte[] processReceivedData(final byte[] data) throws IOException {
            if (!controller.isCancelled()) {
                byte[] dataLeft = data;
                while (!controller.isCancelled()) {
                    final int lineEnd = Bytes.indexOf(dataLeft, LINE_SEP);
                    if (lineEnd == -1) {
                        return dataLeft;
                    }
                    // A positive offset means a line with content; an offset of 0 means the data
                    // starts with CRLF, which is an empty heartbeat line.
                    if (lineEnd > 0) {
                        final JsonElement jsonObject = decodeLine(dataLeft, 0, lineEnd);
                        // Arrays and primitives decode without error but are dropped; only objects
                        // reach the callback.
                        if (jsonObject.isJsonObject()) {
                            callback.onJsonObject(jsonObject.getAsJsonObject());
                        }
                    } else {
                        // The controller is passed so the callback can cancel the stream, which
                        // stops the loop at its next check.
                        callback.onHeartBeat(controller);
                    }
                    // Removes the handled line and its two separator bytes, leaving only the bytes
                    // that have not been processed.
                    dataLeft = Arrays.copyOfRange(dataLeft, lineEnd + LINE_SEP.length, dataLeft.length);

                    // Make sure we support cancellation via thread interruption
                    if (Thread.currentThread().isInterrupted()) {
                        LOGGER.debug("Callback interrupted thread; will stop reading.");
                        // A callback may interrupt the reader thread to stop it. cancel(false)
                        // only marks the future, and the loop conditions here and in run then end
                        // processing; the interrupt flag is left set.
                        controller.cancel(false);
                    }
                }
                // Reached only after a cancellation inside the loop. The bytes still unprocessed
                // are returned, but run's loop then exits without reading again.
                return dataLeft;
            } else {
                return data;
            }
        }

        /**
         * Decodes the bytes from start to start+length as UTF-8 JSON. Closer closes the stream
         * and, if closing also fails, keeps the original exception in front.
         */
        private JsonElement decodeLine(final byte[] src, final int start, final int length) throws IOException {
            Closer closer = Closer.create();
            try {
                final ByteArrayInputStream jsonStream =
                        closer.register(new ByteArrayInputStream(src, start, length));
                return decodeJsonBody(gson, jsonStream, MediaType.JSON_UTF_8);
            } catch (Throwable t) {
                throw closer.rethrow(t);
            } finally {
                closer.close();
            }
        }
    }

    /**
     * Transforms each raw chunk before lines are split. It gets the reader's shared buffer and the
     * count of valid bytes, and must return a separate array holding only the bytes to process.
     */
    interface FragmentPreprocessor {
        byte[] process(byte[] src, int size) throws IOException;
    }
}
