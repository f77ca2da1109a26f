/*
 * Holds the state of a login attempt, set to IDLE when prepared and changed only through
 * changeStateTo. LOGGING_IN stays until an outcome arrives, while SUCCESS, ERROR_USERNAME_PASSWORD
 * and SERVICE_UNAVAILABLE are each stored and then replaced by IDLE at once.
 */
package com.obsatro.mydrive.tomtomservices.datamodel;

import com.obsatro.mydrive.commons.events.LoginProcedureState;
import com.obsatro.mydrive.commons.models.DataListener;
import com.obsatro.mydrive.commons.models.DataModel;

import nl.sylevia.commons.eventbus.StickyEventBus;

public class LoginProcedureModel extends DataModel<LoginProcedureState> {

    @Override
    protected void onPrepare(final DataListener.PreparedCallback callback) {
        setState(LoginProcedureState.IDLE);
        callback.prepared();
    }

    @Override
    protected void onShutdown() {
    }

    public void setLoggingIn() {
        changeStateTo(LoginProcedureState.LOGGING_IN);
    }

    public void setLogoutSuccessful() {
        // Logging out targets IDLE directly, so if the model is already IDLE the call changes
        // nothing.
        changeStateTo(LoginProcedureState.IDLE);
    }

    public void setLoginSuccessful() {
        changeStateTo(LoginProcedureState.SUCCESS);
    }


    public void setLoginFailedWrongUsernamePassword() {
        changeStateTo(LoginProcedureState.ERROR_USERNAME_PASSWORD);
    }

    public void setLoginServiceUnavailable() {
        changeStateTo(LoginProcedureState.SERVICE_UNAVAILABLE);
    }

    /**
     * Skipped when unprepared or when the target equals the current state. Example: from
     * LOGGING_IN, setLoginSuccessful stores SUCCESS, then IDLE.
     */
    private void changeStateTo(final LoginProcedureState newState) {
        if (isPrepared() && getState() != newState) {
            setStateAndPostIfChanged(newState);
            if (newState != LoginProcedureState.IDLE && newState != LoginProcedureState.LOGGING_IN) {
                setStateAndPostIfChanged(LoginProcedureState.IDLE);
            }
        }
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public LoginProcedureState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(final StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }
}
