package org.mule.runtime.module.troubleshooting.api;

import java.nio.file.Path;
import java.util.Map;

/**
 * A provider that records a troubleshooting file, together with its metadata, wherever it keeps them.
 */
public interface TroubleshootingTracking {

  /**
   * Throws TroubleshootingTrackingException when this provider cannot record the file.
   */
  void record(Path sourceFile, Map<String, String> metadata) throws TroubleshootingTrackingException;
}
