/*
 * Runs the account-creation backend call and turns its outcome into an optional new user state.
 * createAccount checks isAllowed, calls CreateAccountScenario.createUser through doCreateAccount,
 * then maps the result in processResult. The procedure model is updated on every path so the
 * screen always learns the outcome. The returned Optional is present only when an account is
 * associated or logged in, and the caller writes that state.
 */
package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

import android.content.Context;

import com.google.common.base.Optional;
import com.obsatro.mydrive.tomtomservices.datamodel.CreateAccountProcedureModel;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.scenarios.CreateAccountScenario;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "CreateAccountLogic")
public class CreateAccountLogic {
    private final Context mContext;

    /**
     * Protected, so it is built from within this package, as LoginAndAssociation does in start.
     */
    protected CreateAccountLogic(Context context) {
        mContext = context;
    }


    public Optional<UserState> createAccount(CreateAccountProcedureModel createAccountModel, BackEndSession backEndSession, UserCredentials accountDetails) {
        Optional<UserState> newUserState;

        // When not allowed, the model is marked unavailable and no backend call is made, so the
        // state stays absent.
        if (!isAllowed()) {
            handleNotAllowed(createAccountModel);
            newUserState = Optional.absent();
        } else {
            CreateAccountScenario.CreateAccountResult createResult = doCreateAccount(backEndSession, accountDetails);
            newUserState = processResult(createAccountModel, createResult);
        }
        return newUserState;
    }

    private void handleNotAllowed(CreateAccountProcedureModel createAccountModel) {
        Logger.v("create account currently not allowed");
        createAccountModel.setCreateAccountServiceUnavailable();
    }

    private CreateAccountScenario.CreateAccountResult doCreateAccount(BackEndSession backEndSession, UserCredentials accountDetails) {
        Logger.v("Starting create account scenario");
        CreateAccountScenario.CreateAccountResult createResult = CreateAccountScenario.createUser(mContext, backEndSession, accountDetails);
        Logger.v("create account finished with result: %s", createResult.name());
        return createResult;
    }

    /**
     * ASSOCIATED gives ASSOCIATED and LOGGED_IN gives SOFTLINK, both marking success. USER_EXISTS
     * and LOGIN_FAILED only update the model and return absent, so the stored state is left as it
     * was. Any other result is reported as service unavailable.
     */
    private Optional<UserState> processResult(CreateAccountProcedureModel createAccountModel, CreateAccountScenario.CreateAccountResult createResult) {
        Optional<UserState> newUserState = Optional.absent();

        switch (createResult) {
            case ASSOCIATED:
                newUserState = Optional.of(UserState.ASSOCIATED);
                createAccountModel.setCreateAccountSuccesful();
                break;
            case LOGGED_IN:
                newUserState = Optional.of(UserState.SOFTLINK);
                createAccountModel.setCreateAccountSuccesful();
                break;
            case USER_EXISTS:
                createAccountModel.setUserExists();
                break;
            case LOGIN_FAILED:
                createAccountModel.loginFailed();
                break;
            default:
                createAccountModel.setCreateAccountServiceUnavailable();
                break;
        }
        return newUserState;
    }

    public boolean isAllowed() {
        return true;
    }
}
