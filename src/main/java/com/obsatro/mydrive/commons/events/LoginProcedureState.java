package com.obsatro.mydrive.commons.events;

/**
 * States of the login procedure.
 */
public enum LoginProcedureState {
    /**
     * Reordering the constants changes their ordinals and compareTo order.
     */
    IDLE,
    LOGGING_IN,
    SUCCESS,
    ERROR_USERNAME_PASSWORD,
    SERVICE_UNAVAILABLE
}
