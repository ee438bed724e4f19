/*
 * Stand-in for the host runtime's TLS store configuration, which can't be had here: a key or trust store's path (a class
 * path resource or a file), password, type and algorithm ({@code null} for the defaults), and the alias of the key to use
 * ({@code null} for none).
 */
package host;

import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;

public record TlsStore(String path, String password, String type, String algorithm, String alias)
    implements TlsContextKeyStoreConfiguration {

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public String getAlias() {
    return alias;
  }
}
