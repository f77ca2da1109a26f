/*
 * Unchecked exception carrying only a message; other client exceptions extend it.
 */
package com.obsatro.navcloud.client;

public class NavCloudException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NavCloudException(String message) {
    super(message);
  }
}
