/*
 * Communication exception for errors reported by the server. Its constructors can add an HTTP
 * response code and, optionally, a server error code; ResponseHandler throws it with the response
 * code for HTTP 500 and 503.
 */
package com.obsatro.navcloud.client;

/**
 * Generic exception thrown whenever the server returns an error.
 */
public class NavCloudServerException extends NavCloudCommunicationException {
  private static final long serialVersionUID = 1L;

  public NavCloudServerException(String message) {
    super(message);
  }

  NavCloudServerException(String message, int responseCode) {
    super(message, responseCode);
  }

  NavCloudServerException(String message, int errorCode, int responseCode) {
    super(message, errorCode, responseCode);
  }

}
