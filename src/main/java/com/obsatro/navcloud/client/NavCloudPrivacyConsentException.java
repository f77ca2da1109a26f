package com.obsatro.navcloud.client;

/**
 * Exception thrown when the privacy consent is not valid
 */
public class NavCloudPrivacyConsentException extends NavCloudException {
  private static final long serialVersionUID = 1L;

  /**
   * The fixed message includes the server code of InvalidPrivacyConsent.
   */
  public NavCloudPrivacyConsentException() {
    super("Privacy consent not valid. Server error code: "
        + ServerErrorCode.InvalidPrivacyConsent.getServerCode());
  }

}
