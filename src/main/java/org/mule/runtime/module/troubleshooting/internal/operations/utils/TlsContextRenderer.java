package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

/**
 * Renders a short, troubleshooting-oriented summary of the TLS contexts declared on a
 * {@link ConnectionProvider}. Fields are discovered generically by probing the provider's
 * declared fields (and its superclass fields) for implementations of
 * {@link TlsContextFactory}; no per-connector assumptions about field names are made.
 *
 * <p>For each discovered TLS context the output contains:</p>
 * <ul>
 *   <li>The TLS context name (when exposed)</li>
 *   <li>Enabled protocols, cipher suites and revocation check</li>
 *   <li>Key store: location, type, configured alias and a summary of the certificates found</li>
 *   <li>Trust store: location, type and a summary of trusted certificates</li>
 * </ul>
 *
 * <p>Keystore/truststore contents are never dumped fully: each certificate is summarized
 * by subject, issuer, serial, validity window and a validity description.</p>
 */
public final class TlsContextRenderer {

  private static final String INLINE_TLS_NAME = "<inline>";
  private static final int MAX_INLINE_CIPHERS = 3;

  private TlsContextRenderer() {}

  /**
   * Renders all discovered TLS contexts of the given {@link ConnectionProvider}.
   *
   * @param connectionProvider    the provider whose fields are inspected
   * @param applicationClassLoader class loader used to load the key and trust store files
   * @param indent                indentation policy
   * @param writer                where output is written
   */
  public static void render(ConnectionProvider<?> connectionProvider, ClassLoader applicationClassLoader,
                            Indenter indent, Writer writer)
      throws IOException {
    Map<String, TlsContextFactory> tlsFields = findTlsContextFactories(connectionProvider);
    if (tlsFields.isEmpty()) {
      writer.write(indent.indent("TLS:                     None\n"));
      return;
    }

    writer.write(indent.indent("TLS:\n"));
    Indenter fieldIndent = indent.child();
    for (Map.Entry<String, TlsContextFactory> e : tlsFields.entrySet()) {
      writer.write(fieldIndent.indent(e.getKey() + ":\n"));
      writeTlsDetails(e.getValue(), applicationClassLoader, fieldIndent.child(), writer);
    }
  }

  private static void writeTlsDetails(TlsContextFactory tls, ClassLoader applicationClassLoader, Indenter indent,
                                      Writer writer)
      throws IOException {
    String name = readTlsName(tls);
    writer.write(indent.indent("""
        Name:           %s
        Protocols:      %s
        Cipher Suites:  %s
        Revocation:     %s
        """.formatted(name != null ? name : INLINE_TLS_NAME, formatProtocols(tls), formatCipherSuites(tls),
                      formatRevocationCheck(tls))));

    TlsContextKeyStoreConfiguration ks = safeCall(tls::getKeyStoreConfiguration);
    if (ks != null) {
      String alias = ks.getAlias();
      // The configured alias is appended to the description and also passed on as the filter, so
      // only that entry is listed. The trust store below passes null and lists every certificate.
      writer.write(indent.indent("KeyStore:       " + describeStore(ks) + (alias != null ? " alias=" + alias : "") + "\n"));
      writeStoreCertificates(ks, alias, applicationClassLoader, indent.child(), writer);
    }

    TlsContextStoreConfiguration ts = safeCall(tls::getTrustStoreConfiguration);
    if (ts != null) {
      writer.write(indent.indent("TrustStore:     " + describeStore(ts) + "\n"));
      writeStoreCertificates(ts, null, applicationClassLoader, indent.child(), writer);
    }
  }

  private static String formatProtocols(TlsContextFactory tls) {
    String[] protocols = safeCall(tls::getEnabledProtocols);
    // Null and empty arrays are treated alike: both mean no explicit list was configured.
    return (protocols == null || protocols.length == 0) ? "(JVM defaults)" : String.join(", ", protocols);
  }

  private static String formatCipherSuites(TlsContextFactory tls) {
    String[] ciphers = safeCall(tls::getEnabledCipherSuites);
    if (ciphers == null || ciphers.length == 0) {
      return "(JVM defaults)";
    }
    // Up to three suites are shown in full. For example, five suites A..E render as "5 configured
    // (A, B, C, ...)".
    if (ciphers.length <= MAX_INLINE_CIPHERS) {
      return String.join(", ", ciphers);
    }
    StringBuilder preview = new StringBuilder();
    for (int i = 0; i < MAX_INLINE_CIPHERS; i++) {
      if (i > 0) {
        preview.append(", ");
      }
      preview.append(ciphers[i]);
    }
    return ciphers.length + " configured (" + preview + ", ...)";
  }

  /**
   * Resolves the <code>revocationCheck</code> configured for the TLS context, if any, by reading
   * the private field directly. Checks both the flat placement and the one nested in a
   * {@code tlsConfiguration} field. Returns {@code "None"} when no revocation checking is
   * configured.
   */
  private static String formatRevocationCheck(TlsContextFactory tls) {
    // The revocation check is read from a private field, not an API method. It may sit on the
    // factory itself or inside a nested tlsConfiguration object, and the flat placement wins when
    // both exist.
    Object revocationCheck = readField(tls, "revocationCheck");
    if (revocationCheck == null) {
      Object tlsConfiguration = readField(tls, "tlsConfiguration");
      if (tlsConfiguration != null) {
        revocationCheck = readField(tlsConfiguration, "revocationCheck");
      }
    }
    if (revocationCheck == null) {
      return "None";
    }
    // The simple class name identifies the kind of check. The settings come after it in
    // parentheses, or nothing follows when none could be read.
    return revocationCheck.getClass().getSimpleName() + describeRevocation(revocationCheck);
  }

  /**
   * Renders the settings of a revocation check instance using field reflection: path, url,
   * certAlias, onlyEndEntities, preferCrls, noFallback and softFail. Settings that are absent
   * or render as empty text are omitted.
   */
  private static String describeRevocation(Object revocationCheck) {
    StringBuilder sb = new StringBuilder();
    appendIfPresent(sb, "path", readField(revocationCheck, "path"));
    appendIfPresent(sb, "url", readField(revocationCheck, "url"));
    appendIfPresent(sb, "certAlias", readField(revocationCheck, "certAlias"));
    appendIfPresent(sb, "onlyEndEntities", readField(revocationCheck, "onlyEndEntities"));
    appendIfPresent(sb, "preferCrls", readField(revocationCheck, "preferCrls"));
    appendIfPresent(sb, "noFallback", readField(revocationCheck, "noFallback"));
    appendIfPresent(sb, "softFail", readField(revocationCheck, "softFail"));
    return sb.isEmpty() ? "" : " (" + sb + ")";
  }

  private static void appendIfPresent(StringBuilder sb, String label, Object value) {
    if (value == null) {
      return;
    }
    String text = value.toString();
    // Values whose text is empty are dropped along with nulls, so an unset String setting never
    // shows up as "url=".
    if (text.isEmpty()) {
      return;
    }
    if (!sb.isEmpty()) {
      sb.append(", ");
    }
    sb.append(label).append('=').append(text);
  }

  /**
   * Renders a summary of the certificates held by a store, restricted to {@code aliasFilter}
   * when one is given. When the store file cannot be loaded a single informational message is
   * rendered instead.
   */
  private static void writeStoreCertificates(TlsContextStoreConfiguration store, String aliasFilter,
                                             ClassLoader applicationClassLoader, Indenter indent,
                                             Writer writer)
      throws IOException {
    String path = store.getPath();
    // Without a path there is nothing to load, so no certificate section is written at all.
    // describeStore still prints "n/a" for the path.
    if (path == null || path.isEmpty()) {
      return;
    }
    // A null password is passed through as null rather than as an empty char array.
    char[] passwordChars = store.getPassword() != null ? store.getPassword().toCharArray() : null;
    KeyStore keyStore = KeyStoreInspector.loadStore(path, store.getType(), passwordChars, applicationClassLoader);
    // loadStore signals failure with null, so a bad path or wrong password produces one
    // informational line here rather than an exception.
    if (keyStore == null) {
      writer.write(indent.indent("(certificates not inspected: store could not be loaded)\n"));
      return;
    }
    List<KeyStoreInspector.CertificateEntry> entries =
        KeyStoreInspector.collectCertificates(keyStore, aliasFilter);
    if (entries.isEmpty()) {
      writer.write(indent.indent("(no certificates found in store)\n"));
      return;
    }
    writer.write(indent.indent("Certificates:\n"));
    // A single timestamp is taken for the whole store, so every certificate's validity is judged
    // against the same instant.
    long now = System.currentTimeMillis();
    for (KeyStoreInspector.CertificateEntry entry : entries) {
      writeCertificate(entry, now, indent.child(), writer);
    }
  }

  private static void writeCertificate(KeyStoreInspector.CertificateEntry entry, long nowMillis, Indenter indent,
                                       Writer writer)
      throws IOException {
    writer.write(indent.indent("- alias=" + entry.alias() + "\n"));
    Indenter fieldIndent = indent.child();
    if (entry.entryType() != null) {
      writer.write(fieldIndent.indent("Type:           " + entry.entryType() + "\n"));
    }
    X509Certificate x509 = entry.certificate();
    if (x509 == null) {
      writer.write(fieldIndent.indent("(entry is not an X.509 certificate)\n"));
      return;
    }
    writeCertificateDetails(x509, nowMillis, fieldIndent, writer);

    // Render the remaining certificates of the chain after the entry's own certificate.
    if (entry.chain() != null && entry.chain().size() > 1) {
      writer.write(fieldIndent.indent("Chain:          " + entry.chain().size() + " certificate(s)\n"));
      Indenter chainIndent = fieldIndent.child();
      for (int i = 1; i < entry.chain().size(); i++) {
        // This cast assumes every chain element is X.509; a certificate of another type would
        // throw ClassCastException here.
        X509Certificate intermediate = (X509Certificate) entry.chain().get(i);
        writer.write(chainIndent.indent("- [" + i + "] " + safeName(intermediate.getSubjectX500Principal()) + "\n"));
        writeCertificateDetails(intermediate, nowMillis, chainIndent.child(), writer);
      }
    }
  }

  private static void writeCertificateDetails(X509Certificate x509, long nowMillis, Indenter indent, Writer writer)
      throws IOException {
    Date notBefore = x509.getNotBefore();
    Date notAfter = x509.getNotAfter();
    writer.write(indent.indent("""
        Subject:        %s
        Issuer:         %s
        Serial Number:  %s
        Valid From:     %s
        Valid Until:    %s
        Validity:       %s
        """.formatted(safeName(x509.getSubjectX500Principal()), safeName(x509.getIssuerX500Principal()),
                      x509.getSerialNumber() != null ? x509.getSerialNumber().toString(16) : "n/a",
                      notBefore != null ? RenderingUtils.formatMillis(notBefore.getTime()) : "n/a",
                      notAfter != null ? RenderingUtils.formatMillis(notAfter.getTime()) : "n/a",
                      KeyStoreInspector.describeValidity(x509, nowMillis))));
  }

  private static String safeName(Principal principal) {
    // Both a null principal and a null name render as "n/a", so a missing subject or issuer never
    // prints "null".
    if (principal == null) {
      return "n/a";
    }
    String name = principal.getName();
    return name != null ? name : "n/a";
  }

  private static String describeStore(TlsContextStoreConfiguration store) {
    String path = store.getPath();
    String type = store.getType();
    String algorithm = store.getAlgorithm();
    StringBuilder sb = new StringBuilder();
    sb.append(path != null ? path : "n/a");
    if (type != null) {
      sb.append(" (type=").append(type).append(")");
    }
    if (algorithm != null) {
      sb.append(" algorithm=").append(algorithm);
    }
    return sb.toString();
  }

  /**
   * Lookup order is a public getName(), then a name field anywhere in the hierarchy, then the
   * component location. A null result makes the caller print "<inline>".
   */
  private static String readTlsName(TlsContextFactory tls) {
    String name = invokeStringNoArg(tls, "getName");
    if (name != null) {
      return name;
    }
    Object nameField = readField(tls, "name");
    if (nameField != null) {
      return nameField.toString();
    }
    return readNameFromComponentLocation(tls);
  }

  /**
   * Resolves the TLS context name from its component location:
   * {@code getLocation() -> getRootContainerName()}, falling back to the location's own
   * {@code getLocation()}. Everything is read by reflection.
   */
  private static String readNameFromComponentLocation(TlsContextFactory tls) {
    try {
      Method getLocation = tls.getClass().getMethod("getLocation");
      Object location = getLocation.invoke(tls);
      if (location == null) {
        return null;
      }
      String rootName = invokeStringNoArg(location, "getRootContainerName");
      // An empty root container name counts as missing, and the location's own getLocation() text
      // is used instead.
      if (rootName != null && !rootName.isEmpty()) {
        return rootName;
      }
      return invokeStringNoArg(location, "getLocation");
    } catch (Exception e) {
      // No getLocation() method or it could not be invoked.
      return null;
    }
  }

  /**
   * Walks the provider class hierarchy, subclass first, and returns the non-null
   * {@link TlsContextFactory} fields keyed by field name.
   */
  private static Map<String, TlsContextFactory> findTlsContextFactories(ConnectionProvider<?> provider) {
    Map<String, TlsContextFactory> result = new LinkedHashMap<>();
    Class<?> klass = provider.getClass();
    // Walks the hierarchy subclass first, and putIfAbsent keeps the first value found for a name,
    // so a subclass field shadows a superclass field with the same name. The LinkedHashMap keeps
    // discovery order, which is the order the contexts are rendered in.
    while (klass != null && klass != Object.class) {
      for (Field field : klass.getDeclaredFields()) {
        if (!TlsContextFactory.class.isAssignableFrom(field.getType())) {
          continue;
        }
        try {
          field.setAccessible(true);
          Object value = field.get(provider);
          // A field declared with a TlsContextFactory type may still hold null; the instanceof
          // check drops it, so only populated contexts appear in the output.
          if (value instanceof TlsContextFactory tlsContextFactory) {
            result.putIfAbsent(field.getName(), tlsContextFactory);
          }
        } catch (Exception ignored) {
          // Best-effort discovery.
        }
      }
      klass = klass.getSuperclass();
    }
    return result;
  }

  private static Object readField(Object target, String fieldName) {
    Class<?> klass = target.getClass();
    // Searches up to, but not including, Object, so fields declared in superclasses are found too.
    // A missing field climbs one level, while any other reflective error ends the search with
    // null.
    while (klass != null && klass != Object.class) {
      try {
        Field field = klass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
      } catch (NoSuchFieldException ignored) {
        klass = klass.getSuperclass();
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  private static String invokeStringNoArg(Object target, String methodName) {
    try {
      Method method = target.getClass().getMethod(methodName);
      Object value = method.invoke(target);
      return value == null ? null : value.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only RuntimeException is absorbed, so one failing getter yields null and renders as a default
   * or is skipped, instead of aborting the whole report. Checked exceptions cannot reach here
   * through a Supplier.
   */
  private static <T> T safeCall(Supplier<T> supplier) {
    try {
      return supplier.get();
    } catch (RuntimeException e) {
      return null;
    }
  }
}
