/*
 * Holds the outcome of a task request: a result code, an optional HTTP status, an optional
 * response body and an optional server date. Nullable status and body are wrapped in Guava
 * Optional by the constructor, and setData can replace the body later.
 */
package com.obsatro.mydrive.connections.tasks.request;

import com.google.common.base.Optional;
import com.obsatro.mydrive.connections.connection.http.HttpStatusCode;

import java.util.Date;

public class TaskRequestResult {

    public TaskRequestResultCode resultCode;
    public Optional<HttpStatusCode> httpStatusCode;
    private Optional<String> data;
    public final Optional<Date> serverDate;


    public TaskRequestResult(final TaskRequestResultCode resultCode, final HttpStatusCode httpStatus, final String data,
            final Optional<Date> serverDate) {
        this.resultCode = resultCode;
        // A null status becomes absent, so callers check isPresent instead of testing for null.
        this.httpStatusCode = Optional.fromNullable(httpStatus);
        this.data = Optional.fromNullable(data);
        this.serverDate = serverDate;
    }

    public TaskRequestResult(final TaskRequestResultCode resultCode, final HttpStatusCode httpStatus) {
        // Builds a result with no body and an absent server date.
        this(resultCode, httpStatus, null, Optional.<Date>absent());
    }

    public TaskRequestResultCode getResultCode() {
        return resultCode;
    }

    public Optional<HttpStatusCode> getHttpStatusCode() {
        return httpStatusCode;
    }

    public Optional<String> getData() {
        return data;
    }

    /**
     * Takes an Optional as given and does not wrap null the way the constructor does.
     */
    public void setData(final Optional<String> data) {
        this.data = data;
    }

    public Optional<Date> getServerDate() {
        return serverDate;
    }
}
