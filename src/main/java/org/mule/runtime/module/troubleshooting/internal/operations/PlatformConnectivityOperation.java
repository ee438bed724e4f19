package org.mule.runtime.module.troubleshooting.internal.operations;

import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.reason;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.KeyStoreInspector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This troubleshooting operation reports TCP connectivity from the Mule Runtime host to the Anypoint Platform endpoints, and
 * dumps the TLS certificate chain presented by {@link #CERT_CHAIN_HOST}, followed by a TLS inspection, a path-MTU estimate and a
 * traceroute of that host.
 * <p>
 * An endpoint is reported as OK only when a TCP connection succeeded to every address it resolves to; a host that does not
 * resolve, or does not accept a connection, is reported as FAILED. The built-in endpoints of both the <b>us</b> and <b>eu</b>
 * planes are always probed, plus any host derived from the configured platform URI properties.
 * <p>
 * The chain is captured with an X509TrustManager that accepts every certificate, so a chain that would fail normal validation
 * is still reported instead of aborting the handshake.
 */
public class PlatformConnectivityOperation implements TroubleshootingOperation {

  public static final String PLATFORM_CONNECTIVITY_OPERATION_NAME = "platformConnectivity";

  public static final String PLATFORM_CONNECTIVITY_OPERATION_DESCRIPTION =
      "Checks TCP connectivity from the Mule Runtime host to the Anypoint Platform endpoints and dumps the TLS certificate chain presented by the platform. "
          + "Performs outbound connections, so it runs on demand only and must be invoked explicitly";

  /**
   * TCP connect timeout, in milliseconds.
   */
  static final int CONNECT_TIMEOUT_MILLIS = 10_000;

  /**
   * Time a traceroute attempt may take, in milliseconds: a route of many hops takes far longer than a connect.
   */
  static final int TRACEROUTE_TIMEOUT_MILLIS = 60_000;

  /**
   * Mule Control Plane host whose TLS certificate chain is dumped: the same control plane endpoint probed over TCP.
   */
  static final String CERT_CHAIN_HOST = "mule-manager.anypoint.mulesoft.com";

  static final int CERT_CHAIN_PORT = 443;

  private static final String BASE_URI_PROPERTY = "anypoint.platform.base_uri";
  private static final String ANALYTICS_BASE_URI_PROPERTY = "anypoint.platform.analytics_base_uri";
  private static final int HTTPS_DEFAULT_PORT = 443;

  /**
   * Time budget, in milliseconds, granted to each wave of probes; the probe phase waits up to
   * {@code waveCount * PROBE_DEADLINE_MILLIS} in total. Kept above {@link #CONNECT_TIMEOUT_MILLIS} so a probe whose connect
   * times out can still report its own failure rather than being cancelled.
   */
  private static final long PROBE_DEADLINE_MILLIS = CONNECT_TIMEOUT_MILLIS + 15_000L;

  /**
   * Maximum number of endpoints probed in parallel. Larger endpoint sets are probed in successive waves of this size.
   */
  static final int MAX_PARALLEL_PROBES = 16;

  /**
   * Built once and shared by every call to getDefinition.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformConnectivityOperation.class.getName());

  /**
   * The host's scheduler service, on which the path-MTU and traceroute commands' output is read.
   */
  private final SchedulerService schedulerService;

  public PlatformConnectivityOperation(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public boolean isRunOnDemandOnly() {
    // The operation opens outbound connections, so it runs only when explicitly invoked.
    return true;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // Connectivity is written first and the certificate chain second, followed by the diagnostics
    // of the same host under its heading. All write to the same writer.
    return (arguments, writer) -> {
      writeConnectivityBlock(writer);
      writeCertChainBlock(writer);
      writeHostDiagnostics(writer, CERT_CHAIN_HOST, CERT_CHAIN_PORT,
                           NativeNetworkDiagnostics.defaultProcessRunner(schedulerService), new Indenter().child());
    };
  }

  private static void writeConnectivityBlock(Writer writer) throws IOException {
    writeConnectivityBlock(writer, resolveEndpoints(), socketConnector());
  }

  static void writeConnectivityBlock(Writer writer, List<Endpoint> endpoints, Connector connector) throws IOException {
    writeConnectivityBlock(writer, endpoints, connector, new Indenter());
  }

  static void writeConnectivityBlock(Writer writer, List<Endpoint> endpoints, Connector connector, Indenter indent)
      throws IOException {
    writer.write(indent + "Connectivity:" + System.lineSeparator());
    List<EndpointReport> reports = runProbes(endpoints, connector);
    Indenter fieldIndent = indent.child();
    for (EndpointReport report : reports) {
      writer.write(fieldIndent + formatEndpointResult(report.endpoint(), report.result()) + System.lineSeparator());
    }
  }

  /**
   * Builds the list of endpoints probed by the connectivity half: first the built-in Anypoint Platform parity set, then any host
   * derived from the {@code anypoint.platform.base_uri} and {@code anypoint.platform.analytics_base_uri} properties. Duplicates
   * by case-insensitive host and port are removed, keeping the first occurrence.
   */
  static List<Endpoint> resolveEndpoints() {
    Map<String, Endpoint> byHostPort = new LinkedHashMap<>();
    for (Endpoint endpoint : parityEndpoints()) {
      // putIfAbsent keeps the first entry for a key. For example,
      // arm-auth-proxy.prod.cloudhub.io:443 is listed as both "us" and "us-mon", so it is probed
      // once, under the "us" label.
      byHostPort.putIfAbsent(key(endpoint), endpoint);
    }
    for (Endpoint endpoint : configuredEndpoints()) {
      // A configured host that equals a built-in host and port is dropped, and the built-in label
      // is reported rather than "configured".
      byHostPort.putIfAbsent(key(endpoint), endpoint);
    }
    // LinkedHashMap preserves insertion order: built-in endpoints first, then configured ones.
    return new ArrayList<>(byHostPort.values());
  }

  private static String key(Endpoint endpoint) {
    // The port is part of the key, so the same host on two different ports is probed twice. The
    // host is lower-cased so that case alone does not create a duplicate.
    return endpoint.host().toLowerCase() + ':' + endpoint.port();
  }

  private static List<Endpoint> parityEndpoints() {
    // The initial capacity matches the 24 built-in entries below.
    List<Endpoint> endpoints = new ArrayList<>(24);
    // US plane
    endpoints.add(new Endpoint("anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("mule-manager.anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("runtime-manager.anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("analytics-ingest.anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod.cloudhub.io", 443, "us"));
    endpoints.add(new Endpoint("data-authenticator.anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("exchange-files.anypoint.mulesoft.com", 443, "us"));
    endpoints.add(new Endpoint("exchange2-asset-manager-kprod.s3.amazonaws.com", 443, "us"));
    // EU plane
    endpoints.add(new Endpoint("eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("mule-manager.eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("runtime-manager.eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("analytics-ingest.eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod-eu.cloudhub.io", 443, "eu"));
    endpoints.add(new Endpoint("data-authenticator.eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("exchange-files.eu1.anypoint.mulesoft.com", 443, "eu"));
    endpoints.add(new Endpoint("exchange2-asset-manager-kprod-eu.s3.eu-central-1.amazonaws.com", 443, "eu"));
    // IP literals
    endpoints.add(new Endpoint("52.201.174.72", 443, "us"));
    endpoints.add(new Endpoint("52.201.67.218", 443, "us"));
    endpoints.add(new Endpoint("18.195.19.18", 443, "eu"));
    endpoints.add(new Endpoint("18.194.245.32", 443, "eu"));
    // Monitoring plane
    endpoints.add(new Endpoint("arm-auth-proxy.prod.cloudhub.io", 443, "us-mon"));
    endpoints.add(new Endpoint("dias-ingestor-nginx.prod.cloudhub.io", 5044, "us-mon"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod-eu.msap.io", 443, "eu-mon"));
    endpoints.add(new Endpoint("dias-ingestor-nginx.prod-eu.msap.io", 5044, "eu-mon"));
    return endpoints;
  }

  /**
   * Hosts derived from the configured {@code anypoint.platform.base_uri} and {@code anypoint.platform.analytics_base_uri}. A
   * blank or unparseable value -- or one whose host cannot be determined -- is skipped rather than failing the whole probe.
   */
  static List<Endpoint> configuredEndpoints() {
    List<Endpoint> endpoints = new ArrayList<>();
    addConfiguredEndpoint(endpoints, System.getProperty(BASE_URI_PROPERTY));
    addConfiguredEndpoint(endpoints, System.getProperty(ANALYTICS_BASE_URI_PROPERTY));
    return endpoints;
  }

  private static void addConfiguredEndpoint(List<Endpoint> endpoints, String uri) {
    if (uri == null || uri.isBlank()) {
      return;
    }
    try {
      // Surrounding whitespace is trimmed before parsing. URI.create throws
      // IllegalArgumentException on bad syntax, and that is caught below.
      URI parsed = URI.create(uri.trim());
      String host = parsed.getHost();
      // A value without a scheme, such as a bare host name, parses with no host. It is skipped
      // rather than guessed.
      if (host == null || host.isBlank()) {
        return;
      }
      int port = parsed.getPort() != -1 ? parsed.getPort() : HTTPS_DEFAULT_PORT;
      endpoints.add(new Endpoint(host, port, "configured"));
    } catch (Throwable t) {
      LOGGER.info("Could not derive a platform endpoint from configured URI '{}'", uri, t);
    }
  }

  /**
   * Opens a TCP connection to an already resolved address, within a timeout.
   */
  interface Connector {

    void connect(InetSocketAddress address, int timeoutMillis) throws IOException;
  }

  static Connector socketConnector() {
    return (address, timeoutMillis) -> {
      try (Socket socket = new Socket()) {
        // The connection is closed as soon as it is established. Only TCP reachability is checked.
        socket.connect(address, timeoutMillis);
      }
    };
  }

  /**
   * Resolves and connects to each endpoint, with up to {@link #MAX_PARALLEL_PROBES} endpoints probed in parallel and a total
   * deadline of {@link #PROBE_DEADLINE_MILLIS} per wave. The result list preserves the input order so the output is stable even
   * though probes run concurrently.
   */
  static List<EndpointReport> runProbes(List<Endpoint> endpoints, Connector connector) {
    return runProbes(endpoints, connector, PROBE_DEADLINE_MILLIS, CONNECT_TIMEOUT_MILLIS);
  }

  static List<EndpointReport> runProbes(List<Endpoint> endpoints, Connector connector, long probeDeadlineMillis,
                                        int connectTimeoutMillis) {
    List<EndpointReport> reports = new ArrayList<>(endpoints.size());
    // Returning early keeps poolSize at least 1. That guards the wave division below against
    // dividing by zero and keeps newFixedThreadPool away from a size of 0.
    if (endpoints.isEmpty()) {
      return reports;
    }

    // The pool is never larger than the endpoint set, so a small set does not create idle threads.
    int poolSize = Math.min(endpoints.size(), MAX_PARALLEL_PROBES);
    ExecutorService pool = Executors.newFixedThreadPool(poolSize, runnable -> {
      // Every worker gets the same name; the endpoint being probed is identified in log messages
      // instead.
      Thread thread = new Thread(runnable, "platformConnectivity-probe");
      thread.setDaemon(true);
      return thread;
    });

    try {
      // Endpoints beyond the pool size only start once earlier probes finish, so the overall deadline scales with the number
      // of waves of at most poolSize probes.
      List<Future<ProbeResult>> futures = new ArrayList<>(endpoints.size());
      for (Endpoint endpoint : endpoints) {
        futures.add(pool.submit(() -> probeEndpoint(endpoint, connector, connectTimeoutMillis)));
      }

      // Number of waves is the ceiling of endpoints / poolSize. For example, the 24 built-in
      // endpoints with a pool of 16 give (24 + 15) / 16 = 2 waves, so the phase waits up to 2 * 25
      // 000 = 50 000 ms in total.
      int waves = (endpoints.size() + poolSize - 1) / poolSize;
      // A single absolute deadline is computed once, after every probe has been submitted. Each
      // later get() only receives the time that is left, so slow early probes shorten the wait for
      // later ones instead of adding to it.
      long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(probeDeadlineMillis * waves);

      for (int i = 0; i < endpoints.size(); i++) {
        Endpoint endpoint = endpoints.get(i);
        ProbeResult result;
        try {
          // Once the deadline has passed, the clamp to 0 makes get() return a finished result or
          // time out at once, so the loop never waits past the deadline. Results are read in input
          // order, which keeps the report order stable.
          result = futures.get(i).get(Math.max(0, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (Throwable t) {
          // Cancel the probe so it does not keep running in the background.
          if (t instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          // cancel(true) interrupts the worker if it is still running a probe.
          futures.get(i).cancel(true);
          LOGGER.info("Probe for {}:{} did not complete", endpoint.host(), endpoint.port(), t);

          // Same classification as probeEndpoint, so an endpoint that timed out is labelled the
          // same way as one that completed. IPs and timings are unknown here, so they are reported
          // as empty and 0.
          ResolutionMethod resolutionMethod = isIpLiteral(endpoint.host()) ? ResolutionMethod.LITERAL : ResolutionMethod.DNS;
          result = new ProbeResult(false, List.of(), resolutionMethod, 0, 0,
                                   "probe did not complete: " + reason(t));
        }
        reports.add(new EndpointReport(endpoint, result));
      }
    } finally {
      // Interrupts any probe still running after the results are collected. The threads are
      // daemons, so a probe stuck in an uninterruptible lookup cannot keep the JVM alive.
      pool.shutdownNow();
    }
    return reports;
  }

  /**
   * Resolves the endpoint host and then tries to connect to a TCP socket for every resolved address, returning the outcome as a
   * {@link ProbeResult}.
   */
  static ProbeResult probeEndpoint(Endpoint endpoint, Connector connector, int timeoutMillis) {
    return probeEndpoint(endpoint, DEFAULT_RESOLVER, connector, timeoutMillis);
  }

  /** Resolves an endpoint host to all of its addresses ({@link InetAddress#getAllByName(String)}). */
  interface Resolver {

    InetAddress[] resolve(String host) throws UnknownHostException;
  }

  private static final Resolver DEFAULT_RESOLVER = InetAddress::getAllByName;

  /**
   * Every resolved address must accept a connection for the endpoint to be OK.
   */
  static ProbeResult probeEndpoint(Endpoint endpoint, Resolver resolver, Connector connector, int timeoutMillis) {
    // IP literals cost no DNS lookup: getAllByName returns the address as is.
    ResolutionMethod resolutionMethod = isIpLiteral(endpoint.host()) ? ResolutionMethod.LITERAL : ResolutionMethod.DNS;
    long resolutionStartNanos = System.nanoTime();
    InetAddress[] addresses;
    try {
      addresses = resolver.resolve(endpoint.host());
    } catch (UnknownHostException e) {
      // Millisecond values are truncated by integer division, so a sub-millisecond lookup reports
      // 0.
      long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000;
      return new ProbeResult(false, List.of(), resolutionMethod, resolutionMillis, 0,
                             "can't resolve host %s: %s".formatted(endpoint.host(), reason(e)));
    } catch (Throwable t) {
      long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000;
      return new ProbeResult(false, List.of(), resolutionMethod, resolutionMillis, 0,
                             "can't resolve host %s: %s".formatted(endpoint.host(), reason(t)));
    }
    long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000;

    List<String> resolvedIps = new ArrayList<>(addresses.length);
    for (InetAddress address : addresses) {
      resolvedIps.add(address.getHostAddress());
    }

    // Only TCP reachability is probed -- no TLS handshake or application payload. durationMillis covers the connects alone,
    // resolution has its own metric, so a slow lookup isn't misread as a slow connection.
    long startNanos = System.nanoTime();
    // Addresses are tried one after another, each with its own connect timeout, so an endpoint
    // with n addresses can take up to n * timeoutMillis.
    for (InetAddress address : addresses) {
      try {
        connector.connect(new InetSocketAddress(address, endpoint.port()), timeoutMillis);
      } catch (Throwable t) {
        // Stops at the first address that fails. elapsedMillis includes the connects to any
        // earlier addresses that succeeded.
        long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000;
        return new ProbeResult(false, resolvedIps, resolutionMethod, resolutionMillis, elapsedMillis, "can't connect to %s:%d: %s"
            .formatted(address.getHostAddress(), endpoint.port(), reason(t)));
      }
    }

    long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000;
    // failureReason is null only on success.
    return new ProbeResult(true, resolvedIps, resolutionMethod, resolutionMillis, elapsedMillis, null);
  }

  /**
   * IPv4 dotted-quad literal: four groups of one to three digits.
   */
  static final Pattern IPV4_LITERAL = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

  /**
   * Whether the host looks like an IP address (IPv4 dotted-quad, or anything containing a colon as a bracket-less IPv6 literal)
   * rather than a hostname.
   */
  static boolean isIpLiteral(String host) {
    // Any host containing a colon is treated as a literal. A null host counts as not a literal.
    return host != null && (IPV4_LITERAL.matcher(host).matches() || host.contains(":"));
  }

  static String formatEndpointResult(Endpoint endpoint, ProbeResult result) {
    // "None" marks an empty IP list, which happens when resolution failed or the probe did not
    // complete.
    String ips = result.resolvedIps().isEmpty() ? "None" : result.resolvedIps().toString();
    String resolution = "resolution=%s (%d ms)".formatted(result.resolutionMethod().label(), result.resolutionMillis());
    if (result.ok()) {
      // The spaces after "OK" line it up with "FAILED" in the output.
      return "OK     plane=%s host=%s port=%d ips=%s %s (%d ms)".formatted(endpoint.label(), endpoint.host(), endpoint.port(), ips,
                                                                          resolution, result.durationMillis());
    }
    return "FAILED plane=%s host=%s port=%d ips=%s %s : %s".formatted(endpoint.label(), endpoint.host(), endpoint.port(), ips,
                                                                      resolution, result.failureReason());
  }

  private static void writeCertChainBlock(Writer writer) throws IOException {
    writeCertChainBlock(writer, CERT_CHAIN_HOST, CERT_CHAIN_PORT);
  }

  /**
   * Writes the certificate chain dump for the given host/port to the writer.
   */
  static void writeCertChainBlock(Writer writer, String host, int port) throws IOException {
    writeCertChainBlock(writer, host, port, new Indenter());
  }

  static void writeCertChainBlock(Writer writer, String host, int port, Indenter indent) throws IOException {
    // A blank line separates this block from the connectivity block.
    writer.write(System.lineSeparator());
    writer.write(indent + "Certificate chain (%s:%d):".formatted(host, port) + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    CertChainResult chain;
    try {
      chain = captureCertChain(host, port);
    } catch (Throwable t) {
      LOGGER.info("Failed to capture the platform certificate chain", t);
      writer.write(fieldIndent + "(not available: %s)".formatted(reason(t)) + System.lineSeparator());
      return;
    }
    renderCertChain(writer, chain, fieldIndent);
  }

  /**
   * Writes the TLS inspection, the path-MTU estimate and the traceroute of the given host/port, each at the given indentation.
   */
  static void writeHostDiagnostics(Writer writer, String host, int port, NativeNetworkDiagnostics.ProcessRunner runner,
                                   Indenter indent)
      throws IOException {
    renderTlsInspection(writer, host, inspectTls(host, port, CONNECT_TIMEOUT_MILLIS), indent);
    NativeNetworkDiagnostics.renderPathMtu(writer, NativeNetworkDiagnostics.estimatePathMtu(host, runner, CONNECT_TIMEOUT_MILLIS),
                                           indent);
    NativeNetworkDiagnostics.renderTraceroute(writer,
                                              NativeNetworkDiagnostics.traceroute(host, port, runner, TRACEROUTE_TIMEOUT_MILLIS),
                                              indent);
  }

  /**
   * Outcome of capturing a server certificate chain. A non-validating trust manager captures whatever the server presented, so
   * the chain is available even when the handshake fails: {@code handshakeError} is {@code null} on success and carries the
   * reason of a failed handshake otherwise. {@code certificates} is empty when the TCP connect itself failed before anything
   * was presented.
   */
  record CertChainResult(List<X509Certificate> certificates, String handshakeError) {
  }

  static CertChainResult captureCertChain(String host, int port) throws Exception {
    return captureCertChain(host, port, CONNECT_TIMEOUT_MILLIS);
  }

  static CertChainResult captureCertChain(String host, int port, int timeoutMillis) throws Exception {
    CapturingTrustManager capturing = new CapturingTrustManager();
    // Pinned to TLSv1.3. If this runtime cannot provide that protocol, getInstance throws, and the
    // caller reports the chain as not available.
    SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
    sslContext.init(null, new TrustManager[] {capturing}, null);

    String handshakeError = null;

    // Connect and handshake IOExceptions are caught below, so they produce a result instead of
    // propagating. Only context setup errors propagate.
    try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket()) {
      // Connect and handshake failures alike are recorded in handshakeError; the non-validating trust manager keeps whatever
      // chain the server presented before the failure.
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      // The read timeout also bounds the handshake, which could otherwise block on a server that
      // never answers.
      socket.setSoTimeout(timeoutMillis);
      socket.setUseClientMode(true);
      try {
        SSLParameters parameters = socket.getSSLParameters();
        // SNIHostName throws IllegalArgumentException for names it rejects, which is caught just
        // below.
        parameters.setServerNames(List.of(new SNIHostName(host)));
        socket.setSSLParameters(parameters);
      } catch (IllegalArgumentException skipped) {
        // host is not a valid SNI host name (e.g. an IP literal): proceed without SNI.
      }
      socket.startHandshake();
    } catch (IOException e) {
      handshakeError = reason(e);
    }

    // Still empty when the server presented nothing, for example when the connect failed.
    return new CertChainResult(capturing.getCapturedChain(), handshakeError);
  }

  /**
   * Renders the captured certificate chain presented by the platform: the handshake outcome followed by the subject and issuer
   * of each certificate in the order presented.
   */
  static void renderCertChain(Writer writer, CertChainResult chain) throws IOException {
    // Default indentation is one level deep, the same as the fields written by
    // writeCertChainBlock.
    renderCertChain(writer, chain, new Indenter().child());
  }

  static void renderCertChain(Writer writer, CertChainResult chain, Indenter indent) throws IOException {
    // A null handshakeError means success; anything else is printed after "FAILED: ".
    writer.write(indent + "handshake: %s".formatted(chain.handshakeError() == null ? "success"
                                                                                    : "FAILED: " + chain.handshakeError())
        + System.lineSeparator());

    if (chain.certificates().isEmpty()) {
      writer.write(indent + "(no certificates presented)" + System.lineSeparator());
      return;
    }

    for (int i = 0; i < chain.certificates().size(); i++) {
      // Index 0 is the first certificate presented, normally the leaf.
      renderCertificate(writer, i, chain.certificates().get(i), indent);
    }
  }

  private static void renderCertificate(Writer writer, int index, X509Certificate certificate, Indenter indent)
      throws IOException {
    writer.write(indent + "[%d]".formatted(index) + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    try {
      writer.write(fieldIndent + "subject=%s".formatted(safeName(certificate.getSubjectX500Principal())) + System.lineSeparator());
      writer.write(fieldIndent + "issuer=%s".formatted(safeName(certificate.getIssuerX500Principal())) + System.lineSeparator());
    } catch (Throwable t) {
      writer.write(fieldIndent + "(certificate details unavailable: %s)".formatted(reason(t)) + System.lineSeparator());
    }
  }

  private static String safeName(Principal principal) {
    if (principal == null) {
      return "n/a";
    }
    String name = principal.getName();
    // Null and blank names both render as "n/a".
    return name == null || name.isBlank() ? "n/a" : name;
  }

  /**
   * Everything {@link #inspectTls} learns about the server's TLS deployment: the negotiated protocol/cipher, the client's
   * enabled protocols, whether the presented chain matches the host and is trusted, and the certificates themselves for the
   * per-certificate dump.
   */
  record TlsInspectionResult(String negotiatedProtocol, String negotiatedCipherSuite, List<String> enabledProtocols,
                             List<X509Certificate> certificates, String handshakeError, boolean hostnameMatches, boolean chainTrusted,
                             String trustError) {
  }

  /**
   * Performs a TLS handshake with the host, capturing the presented certificate chain, then checks the leaf certificate against
   * the host name and validates the chain against the JVM default trust store. The handshake itself accepts any chain, so an
   * untrusted, expired or mismatching chain is reported rather than aborting it.
   */
  static TlsInspectionResult inspectTls(String host, int port, int timeoutMillis) {
    CapturingTrustManager capturing = new CapturingTrustManager();
    SSLContext sslContext;
    try {
      // Uses the generic "TLS" protocol, unlike the pinned TLSv1.3 of captureCertChain, so the
      // negotiated protocol can be reported.
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[] {capturing}, null);
    } catch (GeneralSecurityException e) {
      return new TlsInspectionResult("n/a", "n/a", List.of(), List.of(), "can't initialize TLS context: " + reason(e), false, false,
                                     "n/a");
    }

    String handshakeError = null;
    String negotiatedProtocol = "n/a";
    String negotiatedCipherSuite = "n/a";
    List<String> enabledProtocols = List.of();

    try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket()) {
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      socket.setSoTimeout(timeoutMillis);
      socket.setUseClientMode(true);
      // Read before the handshake, so the list reflects the client's configuration whether or not
      // the handshake succeeds.
      enabledProtocols = List.of(socket.getEnabledProtocols());

      try {
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setServerNames(List.of(new SNIHostName(host)));
        socket.setSSLParameters(parameters);
      } catch (IllegalArgumentException skipped) {
        // host is not a valid SNI host name (e.g. an IP literal): proceed without SNI.
      }

      socket.startHandshake();
      SSLSession session = socket.getSession();
      // These stay "n/a" when the handshake failed.
      negotiatedProtocol = session.getProtocol();
      negotiatedCipherSuite = session.getCipherSuite();
    } catch (IOException e) {
      handshakeError = reason(e);
    }

    List<X509Certificate> chain = capturing.getCapturedChain();

    boolean hostnameMatches = false;
    boolean chainTrusted = false;
    String trustError = "n/a";
    // With no chain there is nothing to check: both flags stay false and trustError stays "n/a".
    if (!chain.isEmpty()) {
      // The host name is checked against the first certificate only, the leaf.
      hostnameMatches = matchesHostname(host, chain.get(0));
      trustError = validateChain(chain);
      // validateChain returns null when the chain is trusted, so null means trusted.
      chainTrusted = trustError == null;
    }

    return new TlsInspectionResult(negotiatedProtocol, negotiatedCipherSuite, enabledProtocols, chain, handshakeError,
                                   hostnameMatches, chainTrusted, trustError);
  }

  /**
   * Whether the host matches a subject alternative name of the certificate: DNS names (with wildcard support) for hostnames,
   * IP-address names for IP-literal hosts. A certificate without subject alternative names does not match.
   */
  static boolean matchesHostname(String host, X509Certificate certificate) {
    try {
      Collection<List<?>> names = certificate.getSubjectAlternativeNames();
      if (names != null) {
        boolean hostIsIp = isIpLiteral(host);
        for (List<?> entry : names) {
          // GeneralName tags from X.509: 2 is dNSName and 7 is iPAddress. Other name types are
          // ignored.
          int type = (Integer) entry.get(0);
          String value = String.valueOf(entry.get(1));
          if (hostIsIp && type == 7 /* iPAddress */ && value.equalsIgnoreCase(host)) {
            return true;
          }
          if (!hostIsIp && type == 2 /* dNSName */ && matchesDnsName(host, value)) {
            return true;
          }
        }
        return false;
      }
    } catch (CertificateException | RuntimeException e) {
      return false;
    }
    return false;
  }

  /**
   * Whether a hostname matches a SAN pattern. Comparison is case-insensitive and a leading {@code *.} wildcard covers exactly
   * one non-empty label ({@code *.example.com} does not match {@code example.com} nor {@code a.b.example.com}).
   */
  static boolean matchesDnsName(String host, String pattern) {
    if (pattern.equalsIgnoreCase(host)) {
      return true;
    }
    if (pattern.startsWith("*.")) {
      // For example, the pattern "*.example.com" gives the suffix ".example.com", which is 12
      // characters long.
      String suffix = pattern.substring(1); // e.g. ".example.com"
      // The length check rejects "example.com" itself, so the wildcard label must be non-empty.
      // "a.example.com" leaves the label "a".
      if (host.length() > suffix.length() && host.toLowerCase().endsWith(suffix.toLowerCase())) {
        String wildcardedLabel = host.substring(0, host.length() - suffix.length());
        // "a.b.example.com" leaves the label "a.b", which contains a dot and so does not match.
        return !wildcardedLabel.contains("."); // a wildcard covers exactly one label
      }
    }
    return false;
  }

  /**
   * Validates the presented chain against the JVM default trust store. Returns the failure reason, or {@code null} when the
   * chain is trusted.
   */
  static String validateChain(List<X509Certificate> chain) {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Initializing with a null KeyStore selects the JVM default trust store.
      trustManagerFactory.init((KeyStore) null);
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager x509TrustManager) {
          // Only the first X509TrustManager is consulted. The auth type follows the key type of the
          // leaf certificate, so an ECDSA leaf is checked for signing, not for key encipherment.
          String authType = "EC".equals(chain.get(0).getPublicKey().getAlgorithm()) ? "ECDHE_ECDSA" : "RSA";
          x509TrustManager.checkServerTrusted(chain.toArray(new X509Certificate[0]), authType);
          // Reaching this line means checkServerTrusted did not throw, so the chain is trusted.
          return null;
        }
      }
      return "no X509TrustManager available";
    } catch (GeneralSecurityException e) {
      return reason(e);
    }
  }

  /**
   * Renders the outcome of {@link PlatformConnectivityOperation#inspectTls}: the handshake outcome, the negotiated protocol and
   * cipher suite, whether the chain matches the host and is trusted, and a per-certificate subject/expiry listing.
   */
  static void renderTlsInspection(Writer writer, String host, TlsInspectionResult result) throws IOException {
    // Default indentation is two levels deep.
    renderTlsInspection(writer, host, result, new Indenter().child().child());
  }

  static void renderTlsInspection(Writer writer, String host, TlsInspectionResult result, Indenter indent) throws IOException {
    writer.write(indent + "TLS inspection:" + System.lineSeparator());
    Indenter fieldIndent = indent.child();

    writer.write(fieldIndent + "handshake: %s".formatted(result.handshakeError() == null ? "success"
                                                                                         : "FAILED: " + result.handshakeError())
        + System.lineSeparator());
    writer.write(fieldIndent + "protocol=%s cipher=%s clientEnabledProtocols=%s".formatted(result.negotiatedProtocol(),
                                                                                           result.negotiatedCipherSuite(),
                                                                                           result.enabledProtocols())
        + System.lineSeparator());

    if (result.certificates().isEmpty()) {
      writer.write(fieldIndent + "(no certificates presented)" + System.lineSeparator());
      return;
    }

    writer.write(fieldIndent + "sanMatches(%s)=%s".formatted(host, result.hostnameMatches()) + System.lineSeparator());
    // The reason is appended only when the chain is not trusted.
    writer.write(fieldIndent + "chainTrusted=%s%s".formatted(result.chainTrusted(), result.chainTrusted() ? ""
                                                                                                          : " (" + result.trustError()
                                                                                                              + ")")
        + System.lineSeparator());

    for (int i = 0; i < result.certificates().size(); i++) {
      X509Certificate certificate = result.certificates().get(i);
      writer.write(fieldIndent + "[%d] subject=%s expiry=%s".formatted(i, safeName(certificate.getSubjectX500Principal()),
                                                                       KeyStoreInspector.describeValidity(certificate,
                                                                                                          System.currentTimeMillis()))
          + System.lineSeparator());
    }
  }

  /**
   * Records the certificate chain presented by the server instead of validating it, so the chain is available even when it
   * would not be trusted.
   */
  private static final class CapturingTrustManager implements X509TrustManager {

    /**
     * Starts as an empty array so getCapturedChain never returns null. A later presentation
     * replaces an earlier one.
     */
    private final AtomicReference<X509Certificate[]> capturedChain = new AtomicReference<>(new X509Certificate[0]);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
      // no-op: this trust manager only ever backs server-certificate capture.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
      // A null chain leaves the previous capture in place.
      if (chain != null) {
        // Returning normally accepts the chain, so the handshake goes on even for an untrusted or
        // expired chain.
        capturedChain.set(chain);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // Advertises no acceptable issuers to the server.
      return new X509Certificate[0];
    }

    List<X509Certificate> getCapturedChain() {
      // Returns an unmodifiable list that callers cannot change.
      return List.of(capturedChain.get());
    }
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition.of(PLATFORM_CONNECTIVITY_OPERATION_NAME, PLATFORM_CONNECTIVITY_OPERATION_DESCRIPTION);
  }

  record Endpoint(String host, int port, String label) {
  }

  /**
   * Whether the host was an IP literal or had to be resolved through DNS.
   */
  enum ResolutionMethod {

    LITERAL("literal"), DNS("dns");

    private final String label;

    ResolutionMethod(String label) {
      this.label = label;
    }

    String label() {
      return label;
    }
  }

  /**
   * Outcome of the two-phase DNS/TCP probe of an endpoint. On failure the reason carries the phase in the message itself
   * ({@code can't resolve host ...} / {@code can't connect to ...}). {@code resolvedIps} is empty when resolution failed.
   * {@code durationMillis} measures the connects alone, separately from {@code resolutionMillis}.
   */
  record ProbeResult(boolean ok, List<String> resolvedIps, ResolutionMethod resolutionMethod, long resolutionMillis,
                     long durationMillis, String failureReason) {

    public List<String> resolvedIps() {
      // Returns an unmodifiable copy, so callers cannot alter the list held by the record.
      return List.copyOf(resolvedIps);
    }
  }

  record EndpointReport(Endpoint endpoint, ProbeResult result) {
  }
}
