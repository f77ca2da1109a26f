package com.obsatro.mydrive.connections.network.errorhandling;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Error of a Retrofit call, telling a network failure, an http error reply and anything else apart.
 */
public class RetrofitException extends RuntimeException {

    /** What kind of failure this is. */
    public enum Kind {
        /** An {@link IOException} occurred while talking to the server. */
        NETWORK,
        /** A non-2xx http status code was received from the server. */
        HTTP,
        /** An internal error occurred while attempting to execute a request. */
        UNEXPECTED
    }

    private final Response<?> mResponse;
    private final Kind mKind;
    private final Retrofit mRetrofit;

    RetrofitException(final String message, final Response<?> response, final Kind kind,
                      final Throwable exception, final Retrofit retrofit) {
        super(message, exception);
        mResponse = response;
        mKind = kind;
        mRetrofit = retrofit;
    }

    public static RetrofitException httpError(final String url, final Response<?> response, final Retrofit retrofit) {
        final String message = response.code() + " " + response.message() + " from " + url;
        return new RetrofitException(message, response, Kind.HTTP, null, retrofit);
    }

    public static RetrofitException networkError(final IOException exception) {
        return new RetrofitException(exception.getMessage(), null, Kind.NETWORK, exception, null);
    }

    public static RetrofitException unexpectedError(final Throwable exception) {
        return new RetrofitException(exception.getMessage(), null, Kind.UNEXPECTED, exception, null);
    }

    public Kind getKind() {
        return mKind;
    }

    /** @return the http status code, null when the failure is not an http error. */
    public Integer getHttpCode() {
        return mResponse == null ? null : mResponse.code();
    }

    /**
     * Converts the error body of the http reply with the Retrofit converters.
     *
     * @return the converted body, null when there is none
     */
    public <T> T getErrorBodyAs(final Class<T> type) throws IOException {
        if (mResponse == null || mResponse.errorBody() == null || mRetrofit == null) {
            return null;
        }
        final Converter<ResponseBody, T> converter = mRetrofit.responseBodyConverter(type, new Annotation[0]);
        return converter.convert(mResponse.errorBody());
    }
}
