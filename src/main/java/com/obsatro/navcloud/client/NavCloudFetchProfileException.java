/*
 * A NavCloudCommunicationException subtype that adds only its own type, so callers can catch it
 * separately.
 */
package com.obsatro.navcloud.client;

public class NavCloudFetchProfileException extends NavCloudCommunicationException {
  private static final long serialVersionUID = 1L;

  public NavCloudFetchProfileException(String message) {
    super(message);
  }
}
