package org.mule.runtime.module.troubleshooting.api;

import java.util.List;

/**
 * Name, description and declared arguments of a {@link TroubleshootingOperation}. The host picks an operation by its name.
 */
public record TroubleshootingOperationDefinition(String name, String description, List<ArgumentDefinition> arguments) {

  public static TroubleshootingOperationDefinition of(String name, String description, ArgumentDefinition... arguments) {
    // List.of copies the varargs into an immutable list, so later changes to the array don't show;
    // no arguments give an empty list, and a null element throws.
    return new TroubleshootingOperationDefinition(name, description, List.of(arguments));
  }
}
