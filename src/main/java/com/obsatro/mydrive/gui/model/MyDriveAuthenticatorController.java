package com.obsatro.mydrive.gui.model;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.concurrent.Callable;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * Helper class for controlling the authentication flow in MyDrive.
 */
public class MyDriveAuthenticatorController
{
    /**
     * Base unit of the NavCloud back-off. The wait before retry n is n² times this value.
     */
    private static final short MIN_RETRY_MS_DELAY = 100; // Minimum delay between NavCloud retries in milliseconds
    /**
     * Shared in-flight requests, guarded by the class lock. While one is non-null, every caller
     * joins that request instead of starting a new one. Each is reset to null once it delivers a
     * value or an error.
     */
    private static Observable<AuthenticationCredentials> sRequestNavCloudAuthenticationCache;
    private static Observable<AuthenticationCredentials> sRequestTTServicesAuthenticationCache;

    /**
     * Start the TomTom Services authentication process. The given callbacks will only be called once the
     * TTService login has succeeded or was canceled. The callbacks are called on the main thread.
     *
     * @param callerActivity the calling Activity.
     * @param successCallable the callback to run on success
     * @param cancelCallable the callback to run when the authentication flow is canceled
     *
     * @return disposable used to cancel the flow when necessary
     */
    public static synchronized Disposable requestTTServicesAuthentication(
            @NonNull final Activity callerActivity,
            @Nullable final Callable<Void> successCallable,
            @Nullable final Callable<Void> cancelCallable)
    {
        Logger.d("requestTTServicesAuthentication()");

        final Context applicationContext = callerActivity.getApplicationContext();

        // Only the first caller starts a token request. Callers that arrive while it is pending
        // subscribe to the same cached flow.
        if (sRequestTTServicesAuthenticationCache == null)
        {
            // cache() replays the single result to every subscriber, so a presenter that
            // subscribes again after resuming still gets the credentials or the error.
            sRequestTTServicesAuthenticationCache =
                    AuthenticatorController.getAuthToken(callerActivity, "TTServices", null)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .cache();
        }

        Consumer<AuthenticationCredentials> onNext = new Consumer<AuthenticationCredentials>()
        {
            @Override
            public void accept(AuthenticationCredentials credentialsWithTokenForTomTomServices) throws Exception
            {
                Logger.d("Received credentials with token for TomTom Services");

                //Invalidate the cache to make sure requests/processes are run (again).
                invalidateTTServicesRequestAuthenticationCache();

                // A processing failure is rethrown unchecked, so the success callback is skipped.
                // RxJava then passes the failure to onError, which logs out and starts the request
                // again.
                try
                {
                    processTomTomServicesToken(credentialsWithTokenForTomTomServices, applicationContext);
                }
                catch (IOException | ClassNotFoundException exception)
                {
                    throw Exceptions.propagate(exception);
                }

                //Call success call
                try
                {
                    if (successCallable != null)
                    {
                        successCallable.call();
                    }
                }
                catch (Exception e)
                {
                    // We explicitly don't propagate the error thrown by the callback because we should be able
                    // to handle the exception thrown by the callback in the callback itself, if it matters.
                    Logger.e("Error calling success call in requestTTServicesAuthentication:" + e);
                }
            }
        };
        // Any error removes the stored account. A user cancel ends the flow through
        // cancelCallable. Every other error restarts the whole request at once, with no delay and
        // no limit on attempts.
        Consumer<Throwable> onError = new Consumer<Throwable>()
        {
            @Override
            public void accept(Throwable throwableError) throws Exception
            {
                Logger.d("requestNavCloudAuthentication->throwableError:" + throwableError);

                //Invalidate the cache to make sure requests/processes are run again.
                invalidateTTServicesRequestAuthenticationCache();

                //Remove the TomTom account from the account manager
                String accountType = applicationContext.getString(R.string.ACCOUNT_MANAGER_TYPE);
                AuthenticatorController.logout(applicationContext, accountType);

                // OperationCanceledException is the only error treated as final here.
                if (throwableError instanceof OperationCanceledException)
                {
                    try
                    {
                        if (cancelCallable != null)
                        {
                            cancelCallable.call();
                        }
                    }
                    catch (Exception e)
                    {
                        // We explicitly don't propagate the error thrown by the callback because we should be able
                        // to handle the exception thrown by the callback in the callback itself, if it matters.
                        Logger.e("Error calling cancel call in requestTTServicesAuthentication:" + e);
                    }
                }
                else
                {
                    //retry authentication request
                    requestTTServicesAuthentication(callerActivity, successCallable, cancelCallable);
                }
            }
        };

        // Disposing the result only detaches this subscriber. The cached request keeps running for
        // other subscribers and for a later resubscription.
        return sRequestTTServicesAuthenticationCache.subscribe(onNext, onError);
    }

    /**
     * Only drops the shared reference, and subscribers already attached still get the result. The
     * next request call builds a new flow.
     */
    public synchronized static void invalidateTTServicesRequestAuthenticationCache()
    {
        sRequestTTServicesAuthenticationCache = null;
    }

    /**
     * True while a TTServices request is pending or its result has not been handled yet.
     * MainActivityPresenter checks this to rejoin the flow after resuming.
     */
    public synchronized static boolean isTTServicesRequestAuthenticationCached()
    {
        return sRequestTTServicesAuthenticationCache != null;
    }

    /**
     * Posts the logged-in event first, then fills in the backend session. A failure in either step
     * is thrown to the caller.
     */
    private static void processTomTomServicesToken(@NonNull AuthenticationCredentials credentialsWithTokenForTomTomServices,
                                            @NonNull Context appContext) throws IOException, ClassNotFoundException
    {
        //Process the 'login state' of MyDrive for TomTom Services.
        processLoginState(credentialsWithTokenForTomTomServices);

        storeBackEndSessionCookies(credentialsWithTokenForTomTomServices, appContext);
    }

    /**
     * Copies host, cookies and user name from the credentials into the backend session of the
     * LoginAndAssociation instance. A new request queue is created on every call.
     */
    private static void storeBackEndSessionCookies(@NonNull AuthenticationCredentials credentialsWithTokenForTomTomServices,
                                                   @NonNull Context appContext) throws IOException, ClassNotFoundException
    {
        List<HttpCookie> cookies = credentialsWithTokenForTomTomServices.getTomTomServicesAuthToken();

        //Set the host and cookies to the backend session
        NamedQueue requestQueue = new NamedQueue("Login&Association");
        LoginAndAssociation loginAndAssociation = LoginAndAssociation.getSyncInstance(appContext, requestQueue);

        BackEndSession backEndSession = loginAndAssociation.getBackEndSession();
        backEndSession.setBackEndHost(TTServicesServerAuthenticator.getHost(appContext));
        backEndSession.setCookies(cookies);
        backEndSession.setUserEmail(credentialsWithTokenForTomTomServices.getUserName());
    }

    /**
     * Optional.of throws NullPointerException when the user name is null.
     */
    private static void processLoginState(@NonNull AuthenticationCredentials credentials) throws IOException
    {
        //Update the 'login state' of the application now that the user is logged in.
        Optional<String> emailAddress = Optional.of(credentials.getUserName());
        UserInfo userLoggedInEvent = new UserInfo(UserInfo.LoggedInState.LOGGED_IN, emailAddress);

        StickyEventBus eventBus = StickyEventBusRegistry.get("ModelEventBus");

        // A missing bus is reported as IOException, so onNext handles it like any other processing
        // failure.
        if (eventBus == null)
        {
            throw new IOException("Event bus library couldn't provide an event bus");
        }

        eventBus.post(userLoggedInEvent);
    }

    /**
     * Start the NavCloud authentication process. After this, route planning can be used. The given
     * callbacks will only be called once the authentication process can continue or was canceled.
     * The callbacks are called on the main thread.
     *
     * @param callerActivity the calling Activity.
     * @param successCallable the callback to run on success
     * @param cancelCallable the callback to run when the authentication flow is canceled
     *
     * @return disposable used to cancel the flow when necessary
     */
    public synchronized static Disposable requestNavCloudAuthentication(
              @NonNull final Activity callerActivity,
              @javax.annotation.Nullable final Callable<Void> successCallable,
              @javax.annotation.Nullable final Callable<Void> cancelCallable)
    {
        final Context applicationContext = callerActivity.getApplicationContext();

        Logger.d("requestNavCloudAuthentication()");

        if (sRequestNavCloudAuthenticationCache == null)
        {
            // The retry predicate sleeps, so it runs on a new thread rather than the computation
            // pool. retry sits before cache(), so all subscribers share one series of attempts.
            // Results are moved to the main thread last.
            sRequestNavCloudAuthenticationCache = AuthenticatorController.getAuthToken(callerActivity, "NavCloud", null)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(Schedulers.newThread())
                            .retry(shouldRetryWithBackOffNavCloudRequest())
                            .observeOn(AndroidSchedulers.mainThread())
                            .cache();
        }

        Consumer<AuthenticationCredentials> onNext = new Consumer<AuthenticationCredentials>()
        {
            @Override
            public void accept(AuthenticationCredentials credentialsWithTokenForNavCloud) throws Exception
            {
                Logger.d("Received credentials with token for NavCloud");

                //Invalidate the cache to make sure requests/processes are run (again).
                invalidateNavCloudRequestAuthenticationCache();

                // Unlike TTServices, a failure here reaches onError downstream of retry. It is
                // only logged and never retried.
                try
                {
                    processNavCloudToken(credentialsWithTokenForNavCloud, applicationContext);
                }
                catch (IOException | ClassNotFoundException exception)
                {
                    throw Exceptions.propagate(exception);
                }

                //Call success call
                try
                {
                    if (successCallable != null)
                    {
                        successCallable.call();
                    }
                }
                catch (Exception e)
                {
                    // We explicitly don't propagate the error thrown by the callback because we should be able
                    // to handle the exception thrown by the callback in the callback itself, if it matters.
                    Logger.e("Error calling success call in requestNavCloudAuthentication:" + e);
                }

            }
        };
        // Retries already happened upstream. This only sees a cancel, or the last error once the
        // predicate gave up.
        Consumer<Throwable> onError = new Consumer<Throwable>()
        {
            @Override
            public void accept(Throwable throwableError) throws Exception
            {
                Logger.d("requestNavCloudAuthentication->throwableError:" + throwableError);

                //Invalidate the cache to make sure requests/processes are run again.
                invalidateNavCloudRequestAuthenticationCache();

                if (throwableError instanceof OperationCanceledException)
                {
                    try
                    {
                        if (cancelCallable != null)
                        {
                            cancelCallable.call();
                        }
                    }
                    catch (Exception e)
                    {
                        // We explicitly don't propagate the error thrown by the callback because we should be able
                        // to handle the exception thrown by the callback in the callback itself, if it matters.
                        Logger.e("Error calling cancel call in requestNavCloudAuthentication:" + e);
                    }
                }
                else
                {
                    //retries with back-off have ended without success
                    Logger.e("Authentication request failed in requestNavCloudAuthentication:" + throwableError);
                }

            }
        };

        return sRequestNavCloudAuthenticationCache.subscribe(onNext, onError);
    }


    /**
     * Does nothing when a session already exists, so a repeated success does not start a second
     * session.
     */
    private static void processNavCloudToken(@NonNull AuthenticationCredentials credentialsWithTokenForNavCloud,
                                             @NonNull Context appContext) throws IOException, ClassNotFoundException
    {
        NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(appContext);

        //Start the logging in procedure to NavCloud, after which the library will notify the application.
        if (!navCloudHelper.isLoggedIn())
        {
            navCloudHelper.startNavCloudSessionCreation(credentialsWithTokenForNavCloud);
        }
    }

    public synchronized static void invalidateNavCloudRequestAuthenticationCache()
    {
        sRequestNavCloudAuthenticationCache = null;
    }

    /**
     * True while a NavCloud request is pending or its result has not been handled yet. It also
     * keeps the retry loop going.
     */
    public synchronized static boolean isNavCloudRequestAuthenticationCached()
    {
        return sRequestNavCloudAuthenticationCache != null;
    }

    /**
     * Drops both shared requests. A pending NavCloud retry stops after its current wait.
     */
    public synchronized static void invalidateRequestAuthenticationCaches()
    {
        invalidateTTServicesRequestAuthenticationCache();
        invalidateNavCloudRequestAuthenticationCache();
    }

    /**
     * @return a BiPredicate that:
     * - stops retrying when an OperationCanceledException is thrown
     * - otherwise waits a growing delay and keeps retrying while a NavCloud request is cached
     */
    @NonNull
    private static BiPredicate<Integer, Throwable> shouldRetryWithBackOffNavCloudRequest()
    {
        // retriesCount starts at 1 for the first retry. Returning false lets the last error reach
        // onError.
        return new BiPredicate<Integer, Throwable>()
        {

            @Override
            public boolean test(Integer retriesCount, Throwable throwableError)
            {
                if (throwableError instanceof OperationCanceledException)
                {
                    //Can't recover from user cancelling flow, so the function should not be retried automatically
                    return false;
                }
                else
                {
                    //Wait a certain delay between retries. (and increase based on the amount of retries)
                    try
                    {
                        // Blocks the retry thread for 100 ms × n²: the 1st retry waits 100 ms, the
                        // 3rd waits 900 ms, the 10th waits 10 s. An interrupt only cuts the wait
                        // short.
                        Thread.sleep(retriesCount * MIN_RETRY_MS_DELAY * retriesCount);
                    }
                    catch (InterruptedException e)
                    {
                        //If interrupted, we reach retry as soon as possible
                    }

                    // Invalidating the NavCloud cache is the way to stop retries that are not
                    // cancels.
                    return isNavCloudRequestAuthenticationCached();
                }
            }
        };
    }
}
