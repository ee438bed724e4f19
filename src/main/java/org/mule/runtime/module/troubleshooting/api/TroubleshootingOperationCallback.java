package org.mule.runtime.module.troubleshooting.api;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * The work of a {@link TroubleshootingOperation}: writes its report for the given arguments to the writer.
 */
@FunctionalInterface
public interface TroubleshootingOperationCallback {

  /**
   * An IOException raised while writing the report propagates to the caller.
   */
  void execute(Map<String, String> arguments, Writer writer) throws IOException;
}
