/*
 * Stream handler for secure sessions, whose bodies arrive as FRAME content encrypted with the
 * session keys. decodeBody routes by content type: an error-status frame is decrypted and fed to
 * ResponseParser so the server's error is thrown, a success frame goes to parseResponseBody, a
 * plain JSON body always ends in NavCloudCommunicationException, and other types fall back to the
 * parent. getFragmentPreProcessor decrypts streamed chunks as they arrive.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;
import com.google.common.primitives.Bytes;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.obsatro.navcloud.client.security.FrameCryptoSupport;
import com.obsatro.navcloud.client.security.FrameDecoder;
import com.obsatro.navcloud.client.security.FrameStreamDecoder;
import com.obsatro.navcloud.client.security.NavCloudFrameEncodingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class SecureStreamResponseHandler extends StreamResponseHandler {
    
    /**
     * Supplies a new decoder for each error body and for each fragment preprocessor.
     */
    private final FrameCryptoSupport.Factory decoderFactory;
    
    public SecureStreamResponseHandler(FrameCryptoSupport.Factory decoderFactory, Gson gson, StreamCallback callback) {
        super(gson, callback);
        this.decoderFactory = Preconditions.checkNotNull(decoderFactory);
    }

    @Override
    protected ListenableFuture<ServerResponse> decodeBody(InputStream stream, MediaType contentType)
            throws IOException {
        
        ListenableFuture<ServerResponse> response;
        try {
            if (contentType.is(FrameResponseHandler.FRAME)) {
                
                // Any status outside 200 to 299 is an error, for example 401 or 500.
                if (getResponseCode() < 200 || getResponseCode() >= 300) {
                    
                    ResponseParser parser = new ResponseParser(gson);
                    FrameDecoder decoder  = decoderFactory.createDecoder();
                    // The whole error body is read into memory and decoded as a single frame.
                    byte[] decodedBody    = decoder.decodeFrame(ByteStreams.toByteArray(stream));
                    
                    // getJsonResponse throws an exception in that case.
                    try {
                        // getJsonResponse throws the parsed server error for a non-2xx code; the
                        // generic exceptions below cover a failed future or a return without
                        // throwing.
                        parser.getJsonResponse(buildServerResponse(decodeJsonBody(new ByteArrayInputStream(decodedBody), JSON)).get());
                    } catch (ExecutionException e) {
                        throw createGenericServerException();
                    } catch (InterruptedException e) {
                        throw createGenericServerException();
                    }
                    throw createGenericServerException();
                } else {
                    // This body was generated with parseResponseBody (hence it
                    // can't be a JSON body).
                    response = parseResponseBody(stream);
                }
                
            } else {
                
                // A JSON body on a streaming request means the server did not frame it, so it is
                // reported as an error.
                if (contentType.is(JSON)) {
                    // We're not expecting a JSON body (would have been
                    // encoded as a FRAME), hence we always throw an
                    // exception describing the response.
                    ResponseParser parser = new ResponseParser(gson);
                    try {
                        String jsonString =
                                parser.getJsonResponse(
                                        buildServerResponse(decodeJsonBody(stream, contentType)).get())
                                        .getAsString();
                        throw new NavCloudCommunicationException(
                                "Unexpected JSON response to streaming request: " + jsonString, getResponseCode());
                    } catch (Exception e) {
                        // The catch also receives the exception thrown just above, so it is
                        // rethrown unchanged rather than wrapped again.
                        if (e instanceof NavCloudCommunicationException) {
                            throw (NavCloudCommunicationException) e;
                        } else {
                            NavCloudCommunicationException ncce =
                                    new NavCloudCommunicationException(
                                            "Failed to obtain streamed server response", getResponseCode());
                            // Any other failure is wrapped with the response code and keeps the
                            // original as its cause.
                            ncce.initCause(e);
                            throw ncce;
                        }
                    }
                } else {
                    response = super.decodeBody(stream, contentType);
                }
            }
        } catch (NavCloudFrameEncodingException e) {
            // Frame errors reach callers as IOException.
            throw new IOException("Error decoding frame sequence", e);
        }
        
        return response;
    }
    
    @Override
    FragmentPreprocessor getFragmentPreProcessor() {
        // Decode the encrypted frames as they arrive in the stream.
        final FrameStreamDecoder streamDecoder = new FrameStreamDecoder(decoderFactory.createDecoder());
        return new FragmentPreprocessor() {
            @Override
            public byte[] process(byte[] src, int length) throws IOException {
                try {
                    byte[] fragmentBuffer = EMPTY_ARRAY;
                    // Only the first length bytes of src are fed to the decoder.
                    ImmutableList<byte[]> fragments = streamDecoder.put(src, 0, length);
                    for (byte[] decodedFragment : fragments) {
                        // All fragments decoded from one chunk are joined; for example fragments
                        // of 3 and 5 bytes give one 8-byte array, and none give EMPTY_ARRAY.
                        if (fragmentBuffer.length > 0)
                            fragmentBuffer = Bytes.concat(fragmentBuffer, decodedFragment);
                        else
                            fragmentBuffer = decodedFragment;
                    }
                    return fragmentBuffer;
                } catch (NavCloudFrameEncodingException e) {
                    throw new IOException("Error decoding frame sequence", e);
                }
            }
        };
    }
}
