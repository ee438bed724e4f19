/*
 * Stand-in for the host runtime's TLS context API, which can't be had here: only the members this module calls.
 */
package org.mule.runtime.api.tls;

/**
 * A TLS context: the enabled protocols and cipher suites ({@code null} for the JVM defaults) and its stores.
 */
public interface TlsContextFactory {

  String[] getEnabledProtocols();

  String[] getEnabledCipherSuites();

  TlsContextKeyStoreConfiguration getKeyStoreConfiguration();

  TlsContextStoreConfiguration getTrustStoreConfiguration();
}
