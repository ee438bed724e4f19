package org.mule.runtime.module.troubleshooting.api;

/**
 * An argument declared by a {@link TroubleshootingOperationDefinition}.
 */
public interface ArgumentDefinition {
}
