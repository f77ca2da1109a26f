/*
 * Unchecked exception that only wraps a causing throwable.
 */
package com.obsatro.navcloud.client;

public class NavCloudStreamingException extends RuntimeException {
  public NavCloudStreamingException(Throwable throwable) {
    super(throwable);
  }
}
