/*
 * Decodes server response bodies: it handles the frame media type itself and passes every other
 * type to the JSON handler it extends. A frame body is read fully into memory and decoded by a
 * decoder that the factory creates for each response. The resulting bytes are then parsed as UTF-8
 * JSON and wrapped in a server response.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.obsatro.navcloud.client.security.FrameCryptoSupport;
import com.obsatro.navcloud.client.security.NavCloudFrameEncodingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Response handler that also decodes frame bodies of mime type application/vnd.tomtom.navcloud.
 *
 */
@ParametersAreNonnullByDefault
public class FrameResponseHandler extends JsonResponseHandler {
    
    public static final MediaType FRAME = MediaType.create("application", "vnd.tomtom.navcloud");
    
    private final FrameCryptoSupport.Factory decoderFactory;
    
    public FrameResponseHandler(FrameCryptoSupport.Factory decoderFactory, Gson gson) {
        super(gson);
        this.decoderFactory = Preconditions.checkNotNull(decoderFactory);
    }
    
    @Override
    protected ListenableFuture<ServerResponse> decodeBody(InputStream stream, MediaType type)
        throws IOException {
        ListenableFuture<ServerResponse> response;
        // MediaType.is accepts extra parameters on the response type because FRAME declares none,
        // so a frame type that carries a charset still selects frame decoding.
        if (type.is(FRAME)) {
            response = decodeFrameBody(stream);
        } else {
            response = super.decodeBody(stream, type);
        }
        return response;
    }
    
    private ListenableFuture<ServerResponse> decodeFrameBody(InputStream stream)
        throws IOException {
        byte[] frameBuffer = ByteStreams.toByteArray(stream);
        final JsonElement body;
        try {
            byte[] jsonBuffer = decoderFactory.createDecoder().decodeFrame(frameBuffer);
            // The Closer closes the in-memory stream whether parsing succeeds or fails, and
            // rethrows the parse failure with any close failure suppressed.
            Closer closer = Closer.create();
            try {
                ByteArrayInputStream jsonStream = closer.register(new ByteArrayInputStream(jsonBuffer));
                body = super.decodeJsonBody(jsonStream, MediaType.JSON_UTF_8);
            } catch (Throwable t) {
                throw closer.rethrow(t);
            } finally {
                closer.close();
            }
        } catch (NavCloudFrameEncodingException e) {
            // Frame decoding failures are reported as IOException, the same checked type that
            // decodeBody already declares for read errors.
            throw new IOException("Error decoding response from the server.", e);
        }
        return buildServerResponse(body);
    }
    
}
