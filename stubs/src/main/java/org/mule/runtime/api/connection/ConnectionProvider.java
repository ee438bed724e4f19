/*
 * Stand-in for the host runtime's connection provider API, which can't be had here. This module calls none of its members.
 */
package org.mule.runtime.api.connection;

/**
 * Provides connections of type {@code C} to an application.
 */
public interface ConnectionProvider<C> {
}
