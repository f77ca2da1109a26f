/*
 * Bundles the shared collaborators a REST client needs: the Gson instance, the connection factory,
 * an optional SSL context and the executor service. Construction fails fast with
 * NullPointerException for every argument except the SSL context.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.obsatro.navcloud.common.HttpURLConnectionFactory;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.SSLContext;

@ParametersAreNonnullByDefault
public class RestClientContext {
    private final Gson gson;
    private final HttpURLConnectionFactory urlConnectionFactory;
    private final SSLContext sslContext;
    private final ExecutorService executorService;

    public RestClientContext(Gson gson, HttpURLConnectionFactory urlConnectionFactory, @Nullable SSLContext sslContext, ExecutorService executorService) {
        this.gson = Preconditions.checkNotNull(gson);
        this.urlConnectionFactory = Preconditions.checkNotNull(urlConnectionFactory);
        // Left as given, so it may be null.
        this.sslContext = sslContext;
        this.executorService = Preconditions.checkNotNull(executorService);
    }
    
    public Gson getGson() {
        return gson;
    }
    
    public HttpURLConnectionFactory getUrlConnectionFactory() {
        return urlConnectionFactory;
    }
    
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns null when the context was built without an SSL context.
     */
    public SSLContext getSSLContext() {
        return sslContext;
    }
}
