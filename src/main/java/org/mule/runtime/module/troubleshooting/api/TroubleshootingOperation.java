package org.mule.runtime.module.troubleshooting.api;

/**
 * A troubleshooting operation that the host runtime runs by the name of its {@link #getDefinition() definition}: the host
 * invokes its {@link #getCallback() callback} and hands it the writer that receives the report.
 */
public interface TroubleshootingOperation {

  /**
   * The host looks an operation up by the name in this definition.
   */
  TroubleshootingOperationDefinition getDefinition();

  /**
   * The host invokes this with the arguments and the writer that receives the report.
   */
  TroubleshootingOperationCallback getCallback();

  /**
   * Whether the operation only runs when it is explicitly invoked, for instance because it opens outbound connections.
   */
  default boolean isRunOnDemandOnly() {
    return false;
  }
}
