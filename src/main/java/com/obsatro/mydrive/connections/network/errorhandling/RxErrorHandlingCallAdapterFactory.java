/*
 * Lets the RxJava2 factory create each call adapter and wraps every adapter it returns. The
 * wrapper replaces errors of Observable results with a RetrofitException of kind HTTP, NETWORK or
 * UNEXPECTED, chosen by the throwable. For return types the RxJava2 factory does not handle, get()
 * returns null so Retrofit moves on to other factories.
 */
package com.obsatro.mydrive.connections.network.errorhandling;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Call adapter factory handing on to {@link RxJava2CallAdapterFactory}, turning the errors of the
 * resulting streams into {@link RetrofitException}s.
 */
public final class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    private final RxJava2CallAdapterFactory mOriginal;

    private RxErrorHandlingCallAdapterFactory() {
        mOriginal = RxJava2CallAdapterFactory.create();
    }

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(final Type returnType, final Annotation[] annotations, final Retrofit retrofit) {
        final CallAdapter<?, ?> wrapped = mOriginal.get(returnType, annotations, retrofit);
        return wrapped == null ? null : new RxCallAdapterWrapper<>(retrofit, wrapped);
    }

    private static final class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final Retrofit mRetrofit;
        private final CallAdapter<R, ?> mWrapped;

        @SuppressWarnings("unchecked")
        RxCallAdapterWrapper(final Retrofit retrofit, final CallAdapter<?, ?> wrapped) {
            mRetrofit = retrofit;
            // Unchecked cast; R is the response type the wrapped adapter was built for.
            mWrapped = (CallAdapter<R, ?>) wrapped;
        }

        @Override
        public Type responseType() {
            return mWrapped.responseType();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object adapt(final Call<R> call) {
            final Object adapted = mWrapped.adapt(call);
            // Only Observable results are rewritten. Single, Maybe, Flowable and Completable from
            // the wrapped adapter are returned with their original errors.
            if (adapted instanceof Observable) {
                // onErrorResumeNext swaps the failure for a new error stream, so subscribers see
                // the RetrofitException while values already emitted stay delivered.
                return ((Observable<Object>) adapted).onErrorResumeNext(
                        (Throwable t) -> Observable.error(asRetrofitException(t)));
            }
            return adapted;
        }

        private RetrofitException asRetrofitException(final Throwable throwable) {
            // An error that is already a RetrofitException passes through unchanged, so it is
            // never wrapped twice.
            if (throwable instanceof RetrofitException) {
                return (RetrofitException) throwable;
            }
            // The message gets the URL from the request behind the raw response. The Retrofit
            // instance is kept so getErrorBodyAs can later convert the error body.
            if (throwable instanceof HttpException) {
                final HttpException httpException = (HttpException) throwable;
                return RetrofitException.httpError(
                        httpException.response().raw().request().url().toString(),
                        httpException.response(), mRetrofit);
            }
            // IOExceptions such as timeouts or dropped connections become NETWORK errors; any
            // other throwable becomes UNEXPECTED.
            if (throwable instanceof IOException) {
                return RetrofitException.networkError((IOException) throwable);
            }
            return RetrofitException.unexpectedError(throwable);
        }
    }
}
