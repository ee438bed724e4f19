/*
 * Checks the text TlsContextRenderer writes for a connection provider's TLS settings: labels
 * padded to a fixed column, each store with the certificates it holds, and placeholders for unset
 * values. The host fixtures TlsContext and TlsStore build the settings, and TlsConnectionProvider
 * wraps them as the provider being rendered. Lines end in \n, so the expected text uses \n rather
 * than the platform line separator.
 */
package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

import host.TlsContext;
import host.TlsStore;
import host.TroubleshootingHost.TlsConnectionProvider;

class TlsContextRendererTest {

  /**
   * The third argument is the store type and the fifth an alias filter; with both null, the store
   * line shows only the path and every entry is listed.
   */
  private static final TlsStore KEY_STORE = new TlsStore("localhost.p12", "changeit", null, null, null);

  private static String render(ConnectionProvider<?> provider) throws Exception {
    StringWriter writer = new StringWriter();
    // A level-0 Indenter starts output at the first column, and the test class loader finds a bare
    // store name such as localhost.p12 as a resource.
    TlsContextRenderer.render(provider, TlsContextRendererTest.class.getClassLoader(), new Indenter(), writer);
    return writer.toString();
  }

  private static String render(TlsContextFactory tlsContext) throws Exception {
    return render(new TlsConnectionProvider(tlsContext));
  }

  @Test
  void rendersTlsContextWithKeyStoreCertificates() throws Exception {
    // The arguments are name, protocols, cipher suites, key store and trust store. Protocols are
    // joined in the given order, null cipher suites show JVM defaults, and unset revocation shows
    // None. Only a prefix is compared because the days until expiry change over time.
    String report = render(new TlsContext("api-tls", new String[] {"TLSv1.3", "TLSv1.2"}, null, KEY_STORE, null));

    assertTrue(report.startsWith("""
        TLS:
          tlsContext:
            Name:           api-tls
            Protocols:      TLSv1.3, TLSv1.2
            Cipher Suites:  (JVM defaults)
            Revocation:     None
            KeyStore:       localhost.p12
              Certificates:
                - alias=localhost
                  Type:           private key
                  Subject:        CN=localhost
                  Issuer:         CN=localhost
                  Serial Number:  129db90e88baad24
                  Valid From:     2026-12-12T15:07:50Z
                  Valid Until:    2036-12-09T15:07:50Z
                  Validity:       valid (expires in"""), report);
  }

  @Test
  void storeRules(@TempDir Path dir) throws Exception {
    // The test key store, with its certificate added again as a trusted entry under a second alias.
    KeyStore twoEntries = KeyStore.getInstance("PKCS12");
    try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
      twoEntries.load(in, "changeit".toCharArray());
    }
    // setCertificateEntry adds a trusted certificate entry, so the copy reports a different type
    // from the private key entry.
    twoEntries.setCertificateEntry("copy", twoEntries.getCertificate("localhost"));
    Path file = dir.resolve("two.p12");
    try (OutputStream out = Files.newOutputStream(file)) {
      twoEntries.store(out, "changeit".toCharArray());
    }

    // With the store in the trust store slot and no filter, both aliases are listed.
    String both = render(new TlsContext("t", null, null, null, new TlsStore(file.toString(), "changeit", null, null, null)));
    assertTrue(both.contains("- alias=copy\n") && both.contains("- alias=localhost\n"), both);

    // With a type and an alias filter, the key store line names both, and only the filtered entry
    // is listed.
    String filtered = render(new TlsContext("t", null, null, new TlsStore(file.toString(), "changeit", "PKCS12", null, "copy"), null));
    assertTrue(filtered.contains("KeyStore:       %s (type=PKCS12) alias=copy\n".formatted(file)), filtered);
    assertTrue(filtered.contains("- alias=copy\n          Type:           trusted certificate\n"), filtered);
    assertFalse(filtered.contains("alias=localhost"), filtered);

    // With a wrong password the store can't be loaded, so a note replaces the certificate list and
    // nothing follows it.
    String wrongPassword = render(new TlsContext("t", null, null, new TlsStore("localhost.p12", "wrong", null, null, null), null));
    assertTrue(wrongPassword.endsWith("""
            KeyStore:       localhost.p12
              (certificates not inspected: store could not be loaded)
        """), wrongPassword);
  }

  @Test
  void providerWithoutTlsContext() throws Exception {
    // A provider with no TLS context, or one whose context is null, gives a single line with None.
    assertEquals("TLS:                     None\n", render(new ConnectionProvider<Object>() {}));
    assertEquals("TLS:                     None\n", render(new TlsConnectionProvider(null)));
  }

  @Test
  void tlsSettingsRules() throws Exception {
    // With more than three cipher suites, the line shows the count, the first three, then an
    // ellipsis.
    String ciphers = render(new TlsContext("t", null, new String[] {"A", "B", "C", "D", "E"}, null, null));
    assertTrue(ciphers.contains("Cipher Suites:  5 configured (A, B, C, ...)\n"), ciphers);

    // NamedByField has no getter for its name or revocation, yet both appear, so they come from
    // its fields. Revocation shows the holder's class name with path and softFail.
    assertTrue(render(new NamedByField()).contains("""
            Name:           by-field
            Protocols:      (JVM defaults)
            Cipher Suites:  (JVM defaults)
            Revocation:     CrlFile (path=crl.pem, softFail=true)
        """));
    // With no name from any source, <inline> is shown.
    assertTrue(render(new Bare()).contains("Name:           <inline>\n"));
  }

  /**
   * Every getter returns null; the field-only fixtures below build on this bare factory.
   */
  private static class Bare implements TlsContextFactory {

    @Override
    public String[] getEnabledProtocols() {
      return null;
    }

    @Override
    public String[] getEnabledCipherSuites() {
      return null;
    }

    @Override
    public TlsContextKeyStoreConfiguration getKeyStoreConfiguration() {
      return null;
    }

    @Override
    public TlsContextStoreConfiguration getTrustStoreConfiguration() {
      return null;
    }
  }

  private static final class NamedByField extends Bare {

    private final String name = "by-field";
    private final TlsConfiguration tlsConfiguration = new TlsConfiguration();
  }

  private static final class TlsConfiguration {

    private final CrlFile revocationCheck = new CrlFile();
  }

  private static final class CrlFile {

    private final String path = "crl.pem";
    /**
     * This value is empty, so the Revocation line leaves the url out.
     */
    private final String url = "";
    private final boolean softFail = true;
  }
}
