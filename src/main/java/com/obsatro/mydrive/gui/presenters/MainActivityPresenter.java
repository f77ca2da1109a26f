/*
 * Presenter for the main activity that ties its lifecycle to broadcast receivers, location updates
 * and a two-step sign-in. On resume it registers the route-planner receivers, the location
 * listener and the IDX match receiver, subscribes to the model event bus, then plans or clears the
 * route. When NavCloud has no login, it resumes a cached authentication request or waits for a
 * NeedCredentials event. Sign-in runs TTServices authentication first, and its success starts
 * NavCloud authentication. Cancelling either step leaves the app, and pause undoes every
 * registration that resume made.
 */
package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.mvp.MyDrivePresenter;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.ILoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.android.NeedCredentials;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import nl.sylevia.commons.eventbus.StickyEventBus;
import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Logger;

public class MainActivityPresenter extends MainActivityPresenterBase implements
        MyDrivePresenter
{
    private final StickyEventBus mModelEventBus;
    /**
     * Holds the pending authentication requests so that pause can dispose them with clear(), which
     * keeps the container usable for the next resume.
     */
    private final CompositeDisposable mCompositeDisposable;
    /**
     * True between resume and pause; the NavCloud success callback reads it to decide whether to
     * register for library events.
     */
    private boolean mIsResumed;

    public MainActivityPresenter(@NonNull Activity callerActivity,
            @NonNull MainActivityContract.ViewActions viewActions)
    {
        super(callerActivity, viewActions);

        // Looked up by name once here; pause looks it up again under the same name and null-checks
        // it.
        mModelEventBus = StickyEventBusRegistry.get("ModelEventBus");
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void resume()
    {
        // Set before any authentication can be requested below, because the NavCloud success
        // callback checks this flag.
        mIsResumed = true;

        mMyDriveServices.registerReceiver("route_planner_fill_orig_act",
                                          mSetRoutePlannerOriginReceiver);

        mMyDriveServices.registerReceiver("route_planner_fill_dest_act",
                                          mPlanRouteToDestinationReceiver);

        mMyDriveServices.registerReceiver("route_planner_fill_resolved_dest_act",
                                          mPlanRouteResolveDestinationReceiver);

        mLocationManager.register(mLocationListener);

        NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(mAppContext);

        // A logged-in session skips authentication entirely and goes straight on to the remaining
        // registrations.
        if (!navCloudHelper.isLoggedIn())
        {
            resumeAuthentication();
        }

        mCallerActivity.registerReceiver(mIdxProtocolMatchReceiver, new IntentFilter("com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH"));
        // Prepare for possible updates to the authentication state
        mModelEventBus.register(this);


        //Do an IDX mismatch check
        checkIdxMatch(mCallerActivity);

        // An open route planner replans the route; a closed one clears it instead.
        if (!mIsRoutePlannerClosed)
        {
            planRoute();
        }
        else
        {
            mRouteManager.clearRoute(true);
        }
    }

    /**
     * Chooses one path by priority: a cached TTServices request first, which itself chains into
     * NavCloud; then a cached NavCloud request; otherwise a sticky listener, so a NeedCredentials
     * event later starts NavCloud sign-in.
     */
    private void resumeAuthentication()
    {
        NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(mAppContext);

        if (MyDriveAuthenticatorController.isTTServicesRequestAuthenticationCached())
        {
            Logger.d("resuming TTServices authentication request");
            requestTomTomServicesAuthentication();
        }
        else if (MyDriveAuthenticatorController.isNavCloudRequestAuthenticationCached())
        {
            Logger.d("resuming NavCloud authentication request");
            requestNavCloudAuthentication();
        }
        else
        {
            Logger.d("registering to NavCloud library events");
            navCloudHelper.registerStickyListener(MainActivityPresenter.this);
        }
    }


    /**
     * Delivered only after registerStickyListener; it starts the NavCloud step alone and never the
     * TTServices step.
     */
    @Override
    public void onEventMainThread(final NeedCredentials needCredentials)
    {
        //The NavCloud library has no session yet: sign in with the user's account.
        requestNavCloudAuthentication();
    }

    @Override
    public void pause()
    {
        // Must mirror the registrations in resume, because Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mCallerActivity.unregisterReceiver(mIdxProtocolMatchReceiver);
        mMyDriveServices.unregisterReceiver(mSetRoutePlannerOriginReceiver);
        mMyDriveServices.unregisterReceiver(mPlanRouteToDestinationReceiver);
        mMyDriveServices.unregisterReceiver(mPlanRouteResolveDestinationReceiver);
        mLocationManager.unregister(mLocationListener);
        mIsResumed = false;
        NavCloudHelper.getInstance(mAppContext).unregister(this);
        // Disposes the authentication requests added since resume.
        mCompositeDisposable.clear();

        StickyEventBus eventBus = StickyEventBusRegistry.get("ModelEventBus");

        // The bus may be absent from the registry, and an IllegalArgumentException from
        // unregistering twice is swallowed so that pause still completes.
        if(eventBus != null)
        {
            try
            {
                eventBus.unregister(this);
            }
            catch (IllegalArgumentException e)
            {
                // Eat the exception.
                // Probably we were unregistered already.
            }
        }
    }

    @Override
    public void destroy()
    {
        // do nothing
    }

    /**
     * Forces a full re-login: every existing session is cleared first, then the
     * TTServices-then-NavCloud chain starts.
     */
    @Override
    public void requestAuthentication()
    {
        Logger.d("requestAuthentication()");

        logout();

        requestTomTomServicesAuthentication();
    }

    private void requestTomTomServicesAuthentication()
    {
        Logger.d("requestTomTomServicesAuthentication()");

        // Chains the NavCloud step, so a new sign-in always runs TTServices first and NavCloud
        // second.
        Callable<Void> successCallable = () ->
        {
            requestNavCloudAuthentication();

            return null;
        };

        Callable<Void> cancelCallable = () ->
        {
            mViewActions.goBackOutOfApplication();

            return null;
        };

        Disposable ttServicesAuthenticationDisposable =
                MyDriveAuthenticatorController.requestTTServicesAuthentication(mCallerActivity, successCallable, cancelCallable);
        mCompositeDisposable.add(ttServicesAuthenticationDisposable);
    }

    /**
     * Clears the business-logic session if an instance exists, stops NavCloud events to this
     * presenter, removes the account of the configured type, and only then logs NavCloud out.
     */
    protected void logout()
    {
        Logger.d("logout()");

        //Log out from the login and association business logic, if available.
        Optional<ILoginAndAssociation> loginAndAssociationBusinessRules = LoginAndAssociation.getAsyncInstance();
        // getAsyncInstance can return an absent value; in that case this step is skipped.
        if(loginAndAssociationBusinessRules.isPresent())
        {
            ILoginAndAssociation loginAndAssociation = loginAndAssociationBusinessRules.get();
            loginAndAssociation.logout();
        }

        NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(mAppContext);

        //Unregister from the NavCloud library to stop receiving its events
        navCloudHelper.unregister(MainActivityPresenter.this);

        //Remove the TomTom account from the account manager
        String accountType = mCallerActivity.getString(R.string.ACCOUNT_MANAGER_TYPE);
        AuthenticatorController.logout(mAppContext, accountType);

        navCloudHelper.logout();
    }

    @Override
    void requestNavCloudAuthentication()
    {
        Logger.d("requestNavCloudAuthentication()");

        Callable<Void> successCallable = () ->
        {
            // If the presenter was paused meanwhile, no listener is registered; the next resume
            // checks the login state again.
            if(mIsResumed)
            {
                //Register to the NavCloud library only once authentication succeeded.
                NavCloudHelper.getInstance(mAppContext).registerStickyListener(MainActivityPresenter.this);
            }

            return null;
        };

        Callable<Void> cancelCallable = () ->
        {
            mViewActions.goBackOutOfApplication();

            return null;
        };

        Disposable navCloudAuthenticationDisposable =
                MyDriveAuthenticatorController.requestNavCloudAuthentication(mCallerActivity, successCallable, cancelCallable);
        // Added so that pause can dispose it if the request is still pending.
        mCompositeDisposable.add(navCloudAuthenticationDisposable);
    }
}
