/*
 * Stand-in for the host runtime's TLS context, which can't be had here: a name, the enabled protocols and cipher suites
 * ({@code null} for the JVM defaults), and a key store and a trust store configuration ({@code null} when there is none).
 */
package host;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

public record TlsContext(String name, String[] enabledProtocols, String[] enabledCipherSuites, TlsStore keyStore,
                         TlsStore trustStore)
    implements TlsContextFactory {

  public String getName() {
    return name;
  }

  @Override
  public String[] getEnabledProtocols() {
    return enabledProtocols;
  }

  @Override
  public String[] getEnabledCipherSuites() {
    return enabledCipherSuites;
  }

  @Override
  public TlsContextKeyStoreConfiguration getKeyStoreConfiguration() {
    return keyStore;
  }

  @Override
  public TlsContextStoreConfiguration getTrustStoreConfiguration() {
    return trustStore;
  }
}
