/*
 * Stand-in for the host runtime's TLS store configuration API, which can't be had here: only the members this module calls.
 */
package org.mule.runtime.api.tls;

/**
 * Where a key or trust store of a {@link TlsContextFactory} lives and how it is opened.
 */
public interface TlsContextStoreConfiguration {

  String getPath();

  String getPassword();

  String getType();

  String getAlgorithm();
}
