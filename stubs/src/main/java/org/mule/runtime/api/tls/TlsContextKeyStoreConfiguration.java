/*
 * Stand-in for the host runtime's TLS key store configuration API, which can't be had here: only the members this module calls.
 */
package org.mule.runtime.api.tls;

/**
 * A key store configuration, with the alias of the key to use ({@code null} when none is configured).
 */
public interface TlsContextKeyStoreConfiguration extends TlsContextStoreConfiguration {

  String getAlias();
}
