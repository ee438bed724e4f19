package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.time.Instant;

/**
 * Small text helpers shared by the troubleshooting operations.
 */
public final class RenderingUtils {

  private RenderingUtils() {}

  /**
   * One-line failure reason: the simple class name of the throwable, then its message when it has one, as in
   * {@code UnknownHostException: example.invalid}.
   */
  public static String reason(Throwable t) {
    String message = t.getMessage();
    // A blank message counts as none, so the class name never ends with a dangling colon.
    return message == null || message.isBlank() ? t.getClass().getSimpleName()
        : "%s: %s".formatted(t.getClass().getSimpleName(), message);
  }

  /**
   * An epoch-millisecond instant as ISO-8601 in UTC, such as {@code 2026-01-31T12:00:00Z}.
   */
  public static String formatMillis(long epochMillis) {
    // Instant.toString leaves out a zero fraction, so 0 gives 1970-01-01T00:00:00Z.
    return Instant.ofEpochMilli(epochMillis).toString();
  }
}
