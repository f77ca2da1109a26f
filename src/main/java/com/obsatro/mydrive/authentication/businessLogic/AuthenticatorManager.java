/*
 * Hands out process-wide cached RxJava observables for logging in and for creating an account, so
 * repeated callers share one observable instead of building a new one. Each getter is synchronized
 * and fills its static field on first use. The matching invalidate method clears that field, so
 * the next getter call builds a fresh observable from the arguments it is then given. Login work
 * goes to NavCloudServerAuthenticator, and account creation goes to a Retrofit service aimed at
 * TTServicesServerAuthenticator's host.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.authentication.network.api.BuenosAiresAPI;
import com.obsatro.mydrive.authentication.network.model.CreateAccount;
import com.obsatro.mydrive.authentication.network.model.TTResponse;
import com.obsatro.mydrive.connections.connection.CustomTrustManager;
import com.obsatro.mydrive.connections.network.factories.RetrofitServiceFactory;

import io.reactivex.Observable;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class AuthenticatorManager {

    @Nullable
    private static Observable<String> sLoginObservable;

    @Nullable
    private static Observable<TTResponse> sCreateAccountObservable;

    @NonNull
    public static synchronized Observable<String> getLoginObservable(@NonNull final Context appContext, @NonNull final String authTokenType,
                                                                     @NonNull final String username, @NonNull final String password) {
        // Once the observable is cached, later calls get the same one whatever username and
        // password they pass, until invalidateLoginCache clears it.
        if (sLoginObservable == null) {
            // fromCallable defers the work, so login runs each time the observable is subscribed
            // to, not when it is created here.
            sLoginObservable = Observable.fromCallable(() -> NavCloudServerAuthenticator.login(username, password));
        }
        return sLoginObservable;
    }

    public static boolean isLoginCached() {
        return sLoginObservable != null;
    }

    public static synchronized void invalidateLoginCache() {
        sLoginObservable = null;
    }

    @NonNull
    public static synchronized Observable<TTResponse> getCreateAccountObservable(@NonNull final Context appContext, @NonNull final CreateAccount accountDetails)
            throws CustomTrustManager.TrustManagerInitializationException, NoSuchAlgorithmException, KeyManagementException, CertificateException {
        if (sCreateAccountObservable == null) {
            // Building the service can throw the declared TLS and certificate exceptions; the
            // field then stays null, so the next call tries again.
            sCreateAccountObservable = RetrofitServiceFactory.createRetrofitService(appContext, BuenosAiresAPI.class, TTServicesServerAuthenticator.getHost(appContext))
                                                             .createUserAccount(accountDetails);
        }
        return sCreateAccountObservable;
    }

    public static boolean isCreateAccountCached() {
        return sCreateAccountObservable != null;
    }

    public static synchronized void invalidateCreateAccountCache() {
        sCreateAccountObservable = null;
    }

}
