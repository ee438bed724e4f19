package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads key and trust stores and summarizes the certificates they hold, for the TLS parts of the troubleshooting reports.
 */
public final class KeyStoreInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreInspector.class);

  private KeyStoreInspector() {}

  /**
   * One entry of a store: the kind of entry ({@code private key}, {@code trusted certificate} or {@code secret key}), its
   * X.509 certificate ({@code null} when it has none or it isn't X.509) and its certificate chain ({@code null} when it has
   * none).
   */
  public record CertificateEntry(String alias, String entryType, X509Certificate certificate, List<Certificate> chain) {
  }

  /**
   * Loads a store from the class loader's resource of that name, else from the file at that path. A {@code null} type means
   * {@link KeyStore#getDefaultType()}.
   *
   * @return the loaded store, or {@code null} when it can't be loaded (missing file, wrong password, wrong type)
   */
  public static KeyStore loadStore(String path, String type, char[] password, ClassLoader classLoader) {
    try {
      KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
      // A class-loader resource of that name takes precedence over a file at the same path; the
      // path is opened as a file only when no resource exists.
      InputStream resource = classLoader.getResourceAsStream(path);
      // Whichever stream was opened is closed, also when load throws.
      try (InputStream in = resource != null ? resource : Files.newInputStream(Path.of(path))) {
        keyStore.load(in, password);
      }
      return keyStore;
    } catch (Exception e) {
      LOGGER.info("Could not load store '{}'", path, e);
      return null;
    }
  }

  /**
   * Every entry of the store, or only the one named {@code aliasFilter} when it isn't {@code null}.
   */
  public static List<CertificateEntry> collectCertificates(KeyStore keyStore, String aliasFilter) {
    List<CertificateEntry> entries = new ArrayList<>();
    try {
      // An alias filter that isn't in the store is skipped by the containsAlias check below,
      // giving an empty list rather than an error.
      List<String> aliases = aliasFilter != null ? List.of(aliasFilter) : Collections.list(keyStore.aliases());
      for (String alias : aliases) {
        if (!keyStore.containsAlias(alias)) {
          continue;
        }
        // Null for entries without a chain, such as trusted certificates and secret keys.
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // A certificate that isn't X.509 becomes null rather than dropping the entry, so the alias
        // and its type are still reported.
        entries.add(new CertificateEntry(alias, entryType(keyStore, alias),
                                         keyStore.getCertificate(alias) instanceof X509Certificate x509 ? x509 : null,
                                         chain != null ? List.of(chain) : null));
      }
    } catch (KeyStoreException e) {
      // Only thrown for a store that was never loaded.
      throw new IllegalStateException(e);
    }
    // Entries keep the order of the store's alias enumeration.
    return entries;
  }

  /**
   * Checked in this order; any other kind of entry gives null.
   */
  private static String entryType(KeyStore keyStore, String alias) throws KeyStoreException {
    if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
      return "private key";
    }
    if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
      return "trusted certificate";
    }
    return keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class) ? "secret key" : null;
  }

  /**
   * Whether the certificate is valid at {@code nowMillis}, expired or not yet valid, and by how many whole days.
   */
  public static String describeValidity(X509Certificate certificate, long nowMillis) {
    long notBefore = certificate.getNotBefore().getTime();
    long notAfter = certificate.getNotAfter().getTime();
    // Both bounds are inclusive: at exactly notBefore or notAfter the certificate reads as valid.
    if (nowMillis < notBefore) {
      // toDays truncates, so 36 hours gives 1 day and anything under a day gives 0.
      return "not yet valid (starts in %d days)".formatted(TimeUnit.MILLISECONDS.toDays(notBefore - nowMillis));
    }
    if (nowMillis > notAfter) {
      return "expired (%d days ago)".formatted(TimeUnit.MILLISECONDS.toDays(nowMillis - notAfter));
    }
    return "valid (expires in %d days)".formatted(TimeUnit.MILLISECONDS.toDays(notAfter - nowMillis));
  }
}
