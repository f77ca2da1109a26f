/*
 * Gson-mapped reply from the account service, holding a numeric code, a message and a time string;
 * each one is null when the JSON lacks it. The no-argument constructor and setters let the object
 * be filled field by field. toString, equals and hashCode all cover the same three fields.
 */
package com.obsatro.mydrive.authentication.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings( {"unused", "SpellCheckingInspection"})
public class TTResponse {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("time")
    @Expose
    private String time;

    public TTResponse() {
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "TTResponse{" +
               "code=" + code +
               ", message='" + message + '\'' +
               ", time='" + time + '\'' +
               '}';
    }

    @Override
    public boolean equals(Object o) {

        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof TTResponse)) {
            result = false;
        } else {
            TTResponse that = (TTResponse) o;
            // Each field matches when both are null or when equals returns true; checking stops at
            // the first difference.
            if (code != null ? !code.equals(that.code) : that.code != null) {
                result = false;
            } else if (message != null ?
                       !message.equals(that.message) :
                       that.message != null) {
                result = false;
            } else if (time != null ? !time.equals(that.time) : that.time != null) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override public int hashCode() {
        // Example: with code 1 and a null message and time, the result goes 1, then 31*1+0 = 31,
        // then 31*31+0 = 961.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}
