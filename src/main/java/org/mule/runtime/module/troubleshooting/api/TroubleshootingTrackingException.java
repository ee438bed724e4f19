package org.mule.runtime.module.troubleshooting.api;

/**
 * Thrown when a {@link TroubleshootingTracking} provider could not record a file.
 */
public class TroubleshootingTrackingException extends Exception {

  public TroubleshootingTrackingException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause so the provider's own error is not lost.
   */
  public TroubleshootingTrackingException(String message, Throwable cause) {
    super(message, cause);
  }
}
