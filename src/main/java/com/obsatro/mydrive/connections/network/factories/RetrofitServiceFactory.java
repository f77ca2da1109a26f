/*
 * Builds Retrofit service clients whose HTTP traffic goes through a freshly built OkHttpClient
 * that trusts one certificate taken from CertificateCache. Both public methods route into the
 * private createRetrofitService, which builds the client in getOkHttpClient and then sets up
 * Retrofit with RxJava2 and error-handling call adapters and a Gson converter. The token variant
 * also passes an interceptor that stamps each request with an "access_token" header. No state is
 * shared between calls: each call builds its own SSLContext, OkHttpClient and Retrofit instance.
 */
package com.obsatro.mydrive.connections.network.factories;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.connections.connection.CertificateCache;
import com.obsatro.mydrive.connections.connection.CustomTrustManager;
import com.obsatro.mydrive.connections.network.errorhandling.RxErrorHandlingCallAdapterFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitServiceFactory {

    /**
     * Timeouts are in seconds and are applied in getOkHttpClient: 10 s to connect, 30 s to read,
     * 10 s to write.
     */
    private static final int CONNECT_TIMEOUT = 10;
    private static final int NETWORK_READ_TIMEOUT = 30;
    private static final int NETWORK_WRITE_TIMEOUT = 10;

    /**
     * This method behaves exactly like
     * {@link #createRetrofitService(Context, Class, String)} method,
     * except that it will result in a Retrofit service client that will add the token as
     * "access_token" header parameter.
     */
    public static <T> T createRetrofitServiceWithToken(@NonNull final Context appContext,
            @NonNull final Class<T> apiClass, @NonNull final String endPoint,
            final String token) throws CustomTrustManager.TrustManagerInitializationException,
            NoSuchAlgorithmException, KeyManagementException, CertificateException {
        // The lambda captures the token, so every request made by the returned service carries the
        // same value for the client's lifetime.
        return createRetrofitService(appContext, apiClass, endPoint, chain -> {
            final Request original = chain.request();

            // header() replaces any existing "access_token" value rather than adding a second one;
            // the method and body are copied unchanged, so POST and PUT payloads survive the
            // rebuild.
            final Request request = original.newBuilder().header("access_token", token)
                    .method(original.method(), original.body()).build();

            return chain.proceed(request);
        });
    }

    /**
     * This method will create a Retrofit service client.
     *
     * @param appContext The context of the application for which the generated client is being created.
     * @param apiClass   The api class to be generated.
     * @param endPoint   The endpoint to use for the generated client.
     * @param <T>        The api class to be generated.
     * @return The Retrofit service client.
     */
    public static <T> T createRetrofitService(@NonNull final Context appContext,
            @NonNull final Class<T> apiClass,
            @NonNull final String endPoint) throws CustomTrustManager.TrustManagerInitializationException,
            NoSuchAlgorithmException, KeyManagementException, CertificateException {
        // Passing a null interceptor makes getOkHttpClient skip the extra interceptor, so only the
        // logger is installed.
        return createRetrofitService(appContext, apiClass, endPoint, null);
    }

    private static <T> T createRetrofitService(
            @NonNull final Context appContext,
            @NonNull final Class<T> apiClass,
            final String endPoint,
            @Nullable final Interceptor interceptor)
            throws CustomTrustManager.TrustManagerInitializationException, NoSuchAlgorithmException,
            KeyManagementException, CertificateException {
        final OkHttpClient client = getOkHttpClient(appContext, interceptor);

        final Retrofit.Builder builder = new Retrofit.Builder();
        // Relative paths in the API interface's annotations are resolved against this base URL.
        builder.baseUrl(endPoint);
        builder.client(client);
        // Retrofit asks call adapter factories in the order they were added and uses the first one
        // that returns an adapter for a method's return type.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());
        final Retrofit retrofit = builder.build();

        return retrofit.create(apiClass);
    }

    @NonNull
    private static OkHttpClient getOkHttpClient(final @NonNull Context context, @Nullable final Interceptor interceptor)
            throws NoSuchAlgorithmException, CustomTrustManager.TrustManagerInitializationException,
            KeyManagementException, CertificateException {
        // The trust manager receives a singleton set, so it has exactly one certificate to
        // validate server chains against; how it checks them is up to CustomTrustManager.
        final CustomTrustManager trustManager =
                new CustomTrustManager(Collections.singleton(CertificateCache.getTomTomCertificate(context)));
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented, and a null SecureRandom
        // leaves the provider's default source in place.
        sslContext.init(null, new TrustManager[]{ trustManager }, null);
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Application interceptors run in the order added, so the token header is set before the
        // logger sees the request.
        if (interceptor != null) {
            httpClient.addInterceptor(interceptor);
        }

        // Headers are not logged, as they may carry the access token.
        final HttpLoggingInterceptor loggerInterceptor = new HttpLoggingInterceptor();
        loggerInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(loggerInterceptor);

        // The same trust manager is passed alongside the socket factory so that OkHttp validates
        // chains with the instance the SSLContext was built from; connection failures are retried,
        // and HTTPS-to-HTTPS redirects are followed.
        return httpClient.sslSocketFactory(sslSocketFactory, trustManager)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_READ_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followSslRedirects(true)
                .build();
    }
}
