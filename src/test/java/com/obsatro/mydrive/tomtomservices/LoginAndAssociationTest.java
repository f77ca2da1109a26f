/*
 * Drives LoginAndAssociation in its synchronous form against TTServicesStandIn. It checks both the
 * procedure states posted on "ModelEventBus" and the side effects: the account on the server, the
 * session cookie in BackEndSession and the persisted user state. The two @Subscribe methods
 * collect every posted state into mStates. The list is cleared before each step and only
 * membership is asserted, so the order of states is not checked. The steps build on each other:
 * the account created first is the one that is logged out, refused and logged in again.
 */
package com.obsatro.mydrive.tomtomservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.authentication.LoginActivityTest;
import com.obsatro.mydrive.commons.events.CreateAccountProcedureState;
import com.obsatro.mydrive.commons.events.LoginProcedureState;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.UserState;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePesistentDataGetter;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.threading.NamedQueue;
import standin.ttservices.TTServicesStandIn;

/**
 * The Login &amp; Association back end: create an account (Atom post, then log in), log out, log in with a
 * wrong and a right password, and a server that fails, against the TT services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndAssociationTest {
    /**
     * A thread-safe list, so adds from the bus and reads from the test need no extra locking.
     */
    private final List<Object> mStates = new CopyOnWriteArrayList<>();
    private TTServicesStandIn mTTServices;

    @Before
    public void setUp() throws Exception {
        mTTServices = LoginActivityTest.startWhenFree(() -> TTServicesStandIn.start(TTServicesStandIn.PORT));
        // Registered before any call so no posted state is missed, and unregistered in tearDown so
        // the bus no longer delivers to this instance.
        StickyEventBusRegistry.get("ModelEventBus").register(this);
    }

    @After
    public void tearDown() {
        StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        mTTServices.stop();
    }

    @Subscribe
    public void loginState(final LoginProcedureState state) {
        mStates.add(state);
    }

    @Subscribe
    public void createAccountState(final CreateAccountProcedureState state) {
        mStates.add(state);
    }

    @Test
    public void createLogOutAndLogInAgainstTheTTServices() {
        final Context context = RuntimeEnvironment.getApplication();
        final LoginAndAssociation loginAndAssociation =
                LoginAndAssociation.getSyncInstance(context, new NamedQueue("Login&Association"));
        loginAndAssociation.start();
        final UserCredentials credentials = new UserCredentials("cy@example.com", "secret1");

        loginAndAssociation.createAccount(credentials);
        assertTrue(mStates.contains(CreateAccountProcedureState.SUCCESS));
        assertTrue(mTTServices.hasAccount("cy@example.com"));
        assertEquals("cy@example.com", sessionUser(context));
        // After an account is created, the persisted user state is SOFTLINK.
        assertEquals(UserState.SOFTLINK, InAppPurchasePesistentDataGetter.getWriter(context).getUserState());

        mStates.clear();
        // Creating the same credentials a second time is refused with USER_EXISTS.
        loginAndAssociation.createAccount(credentials);
        assertTrue(mStates.contains(CreateAccountProcedureState.USER_EXISTS));

        loginAndAssociation.logout();
        // A fresh BackEndSession reads the kept cookies, so an empty list shows that logout
        // removed them from storage too, not only from one object.
        assertTrue(new BackEndSession(context).getCookies().isEmpty());

        mStates.clear();
        loginAndAssociation.login(new UserCredentials("cy@example.com", "wrong12"));
        // A wrong password posts ERROR_USERNAME_PASSWORD and leaves no cookie behind.
        assertTrue(mStates.contains(LoginProcedureState.ERROR_USERNAME_PASSWORD));
        assertTrue(new BackEndSession(context).getCookies().isEmpty());

        // Every answer is forced to status 500, which must surface as SERVICE_UNAVAILABLE with no
        // SUCCESS.
        mTTServices.setForcedStatus(500);
        mStates.clear();
        loginAndAssociation.login(credentials);
        assertTrue(mStates.contains(LoginProcedureState.SERVICE_UNAVAILABLE));
        assertFalse(mStates.contains(LoginProcedureState.SUCCESS));

        // A forced status of 0 returns the server to normal answers.
        mTTServices.setForcedStatus(0);
        mStates.clear();
        loginAndAssociation.login(credentials);
        assertTrue(mStates.contains(LoginProcedureState.SUCCESS));
        assertEquals("cy@example.com", sessionUser(context));

        // logging out while the business logic is stopped still ends the session
        loginAndAssociation.stop();
        loginAndAssociation.logout();
        assertTrue(new BackEndSession(context).getCookies().isEmpty());
    }

    /** The user of the session cookie the back-end session keeps (and persists). */
    private String sessionUser(final Context context) {
        // Finds JSESSIONID among the kept cookies and asks the server which user owns that
        // session. Returns null when there is no such cookie.
        for (final HttpCookie cookie : new BackEndSession(context).getCookies()) {
            if ("JSESSIONID".equals(cookie.getName())) {
                return mTTServices.getSessionUser(cookie.getValue());
            }
        }
        return null;
    }
}
