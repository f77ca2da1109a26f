/*
 * Tracks one account-creation attempt as a single state value, which starts at IDLE once the model
 * is prepared. Every public setter goes through changeStateTo. That method stores the requested
 * state and, for any outcome other than CREATING, falls straight back to IDLE, so the sticky bus
 * sees each outcome only briefly and later readers find IDLE.
 */
package com.obsatro.mydrive.tomtomservices.datamodel;

import com.obsatro.mydrive.commons.events.CreateAccountProcedureState;
import com.obsatro.mydrive.commons.models.DataListener;
import com.obsatro.mydrive.commons.models.DataModel;

import nl.sylevia.commons.eventbus.StickyEventBus;

public class CreateAccountProcedureModel extends DataModel<CreateAccountProcedureState> {

    @Override
    protected void onPrepare(final DataListener.PreparedCallback callback) {
        setState(CreateAccountProcedureState.IDLE);
        callback.prepared();
    }

    @Override
    protected void onShutdown() {
    }

    public void setCreateAccountServiceUnavailable() {
        changeStateTo(CreateAccountProcedureState.SERVICE_UNAVAILABLE);
    }

    public void setCreateAccountSuccesful() {
        changeStateTo(CreateAccountProcedureState.SUCCESS);
    }


    public void setUserExists() {
        changeStateTo(CreateAccountProcedureState.USER_EXISTS);
    }


    public void loginFailed() {
        changeStateTo(CreateAccountProcedureState.CREATED_NOT_LOGGED_IN);
    }

    public void setCreatingAccount() {
        changeStateTo(CreateAccountProcedureState.CREATING);
    }

    /**
     * Calls before preparation, or for the state already held, are ignored. Example: while
     * CREATING, setUserExists stores USER_EXISTS and then IDLE, and a second setUserExists acts
     * again because the state is IDLE once more.
     */
    private void changeStateTo(final CreateAccountProcedureState newState) {
        if (isPrepared() && getState() != newState) {
            setStateAndPostIfChanged(newState);
            if (newState != CreateAccountProcedureState.CREATING && newState != CreateAccountProcedureState.IDLE) {
                setStateAndPostIfChanged(CreateAccountProcedureState.IDLE);
            }
        }
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public CreateAccountProcedureState getState() {
        return super.getCurrentState();
    }

    @Override
    protected void postCurrentState(final StickyEventBus stickyEventBus) {
        stickyEventBus.post(getState());
    }
}
