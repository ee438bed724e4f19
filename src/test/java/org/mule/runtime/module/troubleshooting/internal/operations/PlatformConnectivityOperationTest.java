/*
 * Covers the connectivity report's building blocks: endpoint probe lines, the presented
 * certificate chain, TLS inspection with path MTU and traceroute, endpoint list resolution from
 * system properties, probe deadlines, DNS name matching and chain validation. One TLS server is
 * started before all tests on an ephemeral loopback port and closed after them. Tests that set
 * system properties clear them in finally, so later tests see defaults.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.module.troubleshooting.internal.operations.NativeNetworkDiagnostics.ProcessRunResult;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation.Endpoint;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation.EndpointReport;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation.TlsInspectionResult;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;

/**
 * Runs against loopback endpoints and a local TLS server that presents the self-signed certificate of
 * {@code localhost.p12} (SAN dns:localhost); no test touches the built-in endpoints.
 */
class PlatformConnectivityOperationTest {

  /**
   * This password opens every test store, and it is also the trust store password in the chain
   * validation test.
   */
  static final char[] STORE_PASSWORD = "changeit".toCharArray();

  private static SSLServerSocket tlsServer;

  /**
   * Only key managers are given, so the server presents its certificate and never asks the client
   * for one.
   */
  @BeforeAll
  static void startTlsServer() throws Exception {
    KeyStore keyStore = loadStore("/localhost.p12");
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    // Port 0 picks a free port, and binding to loopback keeps the server off other interfaces.
    tlsServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // Serves one connection at a time by completing the handshake and closing the socket. Once
    // stopTlsServer closes the server, accept throws and isClosed ends the loop. The thread is a
    // daemon so a blocked accept can't keep the JVM running.
    Thread acceptor = new Thread(() -> {
      while (!tlsServer.isClosed()) {
        try (SSLSocket socket = (SSLSocket) tlsServer.accept()) {
          socket.startHandshake();
        } catch (IOException e) {
          // The server was closed, or a client gave up on the handshake.
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private static KeyStore loadStore(String resource) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = PlatformConnectivityOperationTest.class.getResourceAsStream(resource)) {
      keyStore.load(in, STORE_PASSWORD);
    }
    return keyStore;
  }

  @AfterAll
  static void stopTlsServer() throws IOException {
    tlsServer.close();
  }

  @Test
  void connectivityBlockReportsOkAndFailedEndpoints() throws Exception {
    // The port comes from a socket that was bound and then closed, so nothing listens there and
    // connecting is refused.
    int closedPort;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = closed.getLocalPort();
    }
    // This socket never calls accept, yet connecting succeeds because the operating system
    // completes connections into the backlog.
    try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      StringWriter writer = new StringWriter();
      // A host starting with '[' that is no IPv6 literal fails to resolve without any DNS lookup.
      PlatformConnectivityOperation.writeConnectivityBlock(writer, List.of(new Endpoint("127.0.0.1", open.getLocalPort(), "up"),
                                                                           new Endpoint("127.0.0.1", closedPort, "down"),
                                                                           new Endpoint("[no-such-host", 443, "nowhere")),
                                                           PlatformConnectivityOperation.socketConnector());

      // The output is one header line, then one line per endpoint in input order, with OK padded
      // to the width of FAILED. An IP literal skips resolution and lists itself as its address; a
      // failed lookup shows ips=None.
      String[] lines = writer.toString().split(System.lineSeparator());
      assertEquals("Connectivity:", lines[0]);
      assertTrue(lines[1].startsWith("  OK     plane=up host=127.0.0.1 port=%d ips=[127.0.0.1] resolution=literal"
          .formatted(open.getLocalPort())), lines[1]);
      assertTrue(lines[2].startsWith("  FAILED plane=down"), lines[2]);
      assertTrue(lines[2].contains(": can't connect to 127.0.0.1:%d: ConnectException".formatted(closedPort)), lines[2]);
      assertTrue(lines[3].startsWith("  FAILED plane=nowhere host=[no-such-host port=443 ips=None resolution=dns"), lines[3]);
      assertTrue(lines[3].contains(": can't resolve host [no-such-host: UnknownHostException"), lines[3]);
    }
  }

  @Test
  void certChainBlockShowsPresentedChain() throws Exception {
    StringWriter writer = new StringWriter();
    PlatformConnectivityOperation.writeCertChainBlock(writer, "localhost", tlsServer.getLocalPort());

    String nl = System.lineSeparator();
    // The block opens with an empty line. The handshake succeeds although the chain is self-signed
    // and, as inspectTls shows, untrusted by default, so this block lists the presented chain
    // without depending on trust.
    assertEquals(nl + "Certificate chain (localhost:%d):".formatted(tlsServer.getLocalPort()) + nl
        + "  handshake: success" + nl
        + "  [0]" + nl
        + "    subject=CN=localhost" + nl
        + "    issuer=CN=localhost" + nl, writer.toString());
  }

  @Test
  void hostDiagnosticsWriteTlsInspectionPathMtuAndTraceroute() throws Exception {
    StringWriter writer = new StringWriter();
    // The fake runner answers every command with exit 0 and one line, so the path MTU search
    // reaches its 1500-byte limit and the first traceroute form, tcp, is used. Output starts at
    // the given child indent and nests one level deeper, with pathMtu and traceroute after the TLS
    // inspection.
    PlatformConnectivityOperation.writeHostDiagnostics(writer, "localhost", tlsServer.getLocalPort(),
                                                       (command, timeoutMillis) -> new ProcessRunResult(true, 0, "1  localhost"),
                                                       new Indenter().child());

    String report = writer.toString();
    String nl = System.lineSeparator();
    assertTrue(report.startsWith("  TLS inspection:" + nl + "    handshake: success" + nl), report);
    assertTrue(report.contains("    sanMatches(localhost)=true" + nl), report);
    assertTrue(report.contains("    [0] subject=CN=localhost expiry=valid"), report);
    assertTrue(report.endsWith("  pathMtu: 1500 bytes (no fragmentation up to 1500 bytes)" + nl
        + "  traceroute:" + nl + "    method=tcp" + nl + "    1  localhost" + nl), report);
  }

  @Test
  void resolveEndpointsDropsDuplicatesAndAddsConfiguredHosts() {
    try {
      List<Endpoint> builtIn = PlatformConnectivityOperation.resolveEndpoints();
      // The built-in list has 23 entries, and configured hosts are appended after them under the
      // plane configured.
      assertEquals(23, builtIn.size());
      assertTrue(builtIn.contains(new Endpoint("arm-auth-proxy.prod.cloudhub.io", 443, "us")));

      // The value is trimmed and its explicit port kept; the analytics value has no port, so 443
      // is used.
      System.setProperty("anypoint.platform.base_uri", " https://platform.example.test:8443/api ");
      System.setProperty("anypoint.platform.analytics_base_uri", "https://analytics.example.test");
      List<Endpoint> configured = PlatformConnectivityOperation.resolveEndpoints();
      assertEquals(List.of(new Endpoint("platform.example.test", 8443, "configured"),
                           new Endpoint("analytics.example.test", 443, "configured")),
                   configured.subList(23, configured.size()));

      // A host already in the built-in list, compared ignoring case, isn't added twice, and blank
      // values or values without a scheme add nothing.
      System.setProperty("anypoint.platform.base_uri", "https://ANYPOINT.mulesoft.com");
      System.setProperty("anypoint.platform.analytics_base_uri", "  ");
      assertEquals(builtIn, PlatformConnectivityOperation.resolveEndpoints());
      System.setProperty("anypoint.platform.analytics_base_uri", "analytics.example.test");
      assertEquals(builtIn, PlatformConnectivityOperation.resolveEndpoints());
    } finally {
      System.clearProperty("anypoint.platform.base_uri");
      System.clearProperty("anypoint.platform.analytics_base_uri");
    }
  }

  @Test
  void probePastDeadlineDidNotComplete() {
    CountDownLatch never = new CountDownLatch(1);
    // The connector waits on a latch that nothing counts down, so the probe can only end through
    // the deadline, and the report then fails with a TimeoutException reason. If the probe thread
    // is interrupted, the flag is restored before returning.
    List<EndpointReport> reports = PlatformConnectivityOperation
        .runProbes(List.of(new Endpoint("127.0.0.1", 9, "slow")), (address, timeoutMillis) -> {
          try {
            never.await();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }, 200, 100);

    assertFalse(reports.get(0).result().ok());
    assertTrue(reports.get(0).result().failureReason().startsWith("probe did not complete: TimeoutException"),
               reports.get(0).result().failureReason());
  }

  @Test
  void dnsNameWildcardCoversExactlyOneLabel() {
    // Matching ignores case, and a leading * stands for exactly one label: it doesn't match the
    // bare domain, two labels, or another suffix.
    assertTrue(PlatformConnectivityOperation.matchesDnsName("Example.COM", "example.com"));
    assertTrue(PlatformConnectivityOperation.matchesDnsName("a.example.com", "*.EXAMPLE.com"));
    assertFalse(PlatformConnectivityOperation.matchesDnsName("example.com", "*.example.com"));
    assertFalse(PlatformConnectivityOperation.matchesDnsName("a.b.example.com", "*.example.com"));
    assertFalse(PlatformConnectivityOperation.matchesDnsName("a.example.org", "*.example.com"));
  }

  @Test
  void inspectTlsMatchesHostButDoesNotTrustSelfSignedChain() {
    // The handshake and the hostname check through the SAN succeed. The chain check uses the
    // default trust store, which lacks this self-signed certificate, so it reports a PKIX failure.
    TlsInspectionResult result = PlatformConnectivityOperation.inspectTls("localhost", tlsServer.getLocalPort(), 5_000);

    assertEquals(null, result.handshakeError());
    assertTrue(result.negotiatedProtocol().startsWith("TLSv1."), result.negotiatedProtocol());
    assertTrue(result.hostnameMatches());
    assertFalse(result.chainTrusted());
    assertTrue(result.trustError().contains("PKIX path building failed"), result.trustError());
  }

  @Test
  void validateChainTrustsEcChainOfTrustedAuthority() throws Exception {
    List<X509Certificate> chain = Stream.of(loadStore("/ec-localhost.p12").getCertificateChain("localhost")).map(X509Certificate.class::cast).toList();
    // The default trust store is read anew when these properties change; ec-ca.p12 holds only the issuing authority.
    System.setProperty("javax.net.ssl.trustStore",
                       Path.of(PlatformConnectivityOperationTest.class.getResource("/ec-ca.p12").toURI()).toString());
    System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
    try {
      // A null result means the chain validated.
      assertEquals(null, PlatformConnectivityOperation.validateChain(chain));
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }
}
