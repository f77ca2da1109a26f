package com.obsatro.mydrive.commons.events;

/**
 * States of the create-account procedure.
 */
public enum CreateAccountProcedureState {
    /**
     * Reordering the constants changes their ordinals and compareTo order.
     */
    IDLE,
    CREATING,
    CREATED_NOT_LOGGED_IN,
    LOGGING_AFTER_CREATE,
    SUCCESS,
    USER_EXISTS,
    SERVICE_UNAVAILABLE
}
