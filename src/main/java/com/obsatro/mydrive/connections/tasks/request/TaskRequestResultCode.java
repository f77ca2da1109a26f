package com.obsatro.mydrive.connections.tasks.request;

/**
 * Outcome of a request task. The failure values run from the transport level up to content
 * validation.
 */
public enum TaskRequestResultCode {
    /** The TCP connection could not be established or was lost. */
    CONNECTION_FAILURE,
    /** The response was not a valid HTTP response. */
    INVALID_HTTP_RESPONSE,
    /** The response was valid HTTP, but whose contents could not be parsed. */
    PARSE_FAILURE,
    /** The response was valid HTTP, was parseable, but its contents were not valid. */
    VALIDATION_FAILURE,
    /** The data was correctly processed and the task completed successfully. */
    SUCCESS,
}
