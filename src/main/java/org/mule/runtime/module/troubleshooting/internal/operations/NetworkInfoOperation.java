package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.InternetProtocolStats.IPConnection;
import oshi.software.os.InternetProtocolStats.TcpState;

/**
 * Operation {@value NETWORK_INFO_OPERATION_NAME} that collects network diagnostics from the machine where
 * the Mule Runtime is running: the local {@code hostname}, the network {@code interfaces} (each with
 * its MTU, MAC address, flag set, configured addresses, and any {@link oshi.hardware.NetworkIF} I/O counters that are
 * available), and the host's {@code connections} (with type, state, local/foreign endpoints and the owning PID).
 * All primitive values are written as {@code key=value} lines.
 *
 * <p><b>Connections.</b> Generates several views over the same OSHI connection snapshot:
 * <ul>
 *   <li>A {@code Connections (Mule pid=N)} block and a {@code Listening ports (Mule pid=N)} block, both filtered to
 *       this JVM's own PID ({@link ProcessHandle#current()}). The lines of the first block drop the per-line
 *       {@code pid=} suffix because every entry already matches the header.</li>
 *   <li>A {@code Connections (non-listening, count=N)} block listing every non-listening connection on the host
 *       regardless of which process owns it.</li>
 * </ul>
 */
public class NetworkInfoOperation implements TroubleshootingOperation {

  public static final String NETWORK_INFO_OPERATION_NAME = "networkInfo";
  public static final String NETWORK_INFO_OPERATION_DESCRIPTION =
          "Collects network diagnostics (hostname, interfaces with assigned IPs and I/O counters, and active/listening "
                  + "connections) for the machine where the Mule Runtime is running";
  private static final String WILDCARD = "*";
  private static final String UNPARSEABLE_ADDRESS = "?";

  /**
   * The definition is built once at class load and declares no arguments.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();

  private static final Logger LOGGER = LoggerFactory.getLogger(NetworkInfoOperation.class.getName());

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The blocks are written in this fixed order. Each catches its own failures and writes an
    // explanation line, so a failure in one still lets later blocks appear. Arguments are ignored
    // because the definition declares none.
    return (arguments, writer) -> {
      writeHostnameBlock(writer);
      writeInterfacesBlock(writer);
      writeConnectionsBlock(writer);
    };
  }

  private static void writeHostnameBlock(Writer writer) throws IOException {
    writer.write("Host:" + System.lineSeparator());
    // getLocalHost can throw when the host name does not resolve. Throwable is caught so the n/a
    // line is still written.
    try {
      writer.write("  host.network.hostname=%s".formatted(InetAddress.getLocalHost().getHostName()) + System.lineSeparator());
    } catch (Throwable t) {
      LOGGER.info("Failed to resolve local hostname", t);
      writer.write("  host.network.hostname=%s (%s)".formatted("n/a", RenderingUtils.reason(t)) + System.lineSeparator());
    }
  }

  private static void writeInterfacesBlock(Writer writer) throws IOException {
    writer.write(System.lineSeparator());
    writer.write("Interfaces:" + System.lineSeparator());
    List<NetworkInterface> interfaces;
    try {
      interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    } catch (Throwable t) {
      LOGGER.info("Failed to enumerate network interfaces", t);
      writer.write("  (interfaces not available: %s)".formatted(RenderingUtils.reason(t)) + System.lineSeparator());
      return;
    }
    if (interfaces.isEmpty()) {
      writer.write("  (no interfaces reported)" + System.lineSeparator());
      return;
    }
    // Counters are collected once and matched by interface name. An interface OSHI does not list
    // gets null and renders as "(counters unavailable)".
    Map<String, NetworkIF> countersByName = collectCounters();
    for (NetworkInterface iface : interfaces) {
      writeInterface(writer, iface, countersByName.get(iface.getName()));
    }
  }

  private static Map<String, NetworkIF> collectCounters() {
    Map<String, NetworkIF> countersByName = new HashMap<>();
    try {
      for (NetworkIF nif : new SystemInfo().getHardware().getNetworkIFs(true)) {
        // If two OSHI entries share a name, the later one wins.
        countersByName.put(nif.getName(), nif);
      }
    } catch (Throwable t) {
      LOGGER.info("Failed to collect network I/O counters via OSHI", t);
    }
    return countersByName;
  }

  private static void writeInterface(Writer writer, NetworkInterface iface, NetworkIF counters)
          throws IOException {
    writer.write("  %s:".formatted(iface.getName()) + System.lineSeparator());
    writeAttributes(writer, iface, counters);
    writeCounters(writer, iface.getName(), counters);
  }

  static void writeAttributes(Writer writer, NetworkInterface iface, NetworkIF counters) throws IOException {
    // A failure midway keeps the lines already written and then adds the unavailable line, so an
    // interface can show mtu and mac without flags.
    try {
      writer.write("    mtu=%d".formatted(iface.getMTU()) + System.lineSeparator());
      writer.write("    mac=%s".formatted(macOf(iface, counters)) + System.lineSeparator());
      writer.write("    flags=%s".formatted(flags(iface)) + System.lineSeparator());
      writer.write("    addrs=%s".formatted(addresses(iface)) + System.lineSeparator());
    } catch (Throwable t) {
      LOGGER.info("Failed to read attributes of interface {}", iface.getName(), t);
      writer.write("    (attributes unavailable: %s)".formatted(RenderingUtils.reason(t)) + System.lineSeparator());
    }
  }

  private static String macOf(NetworkInterface iface, NetworkIF counters) throws SocketException {
    String mac = formatMac(iface.getHardwareAddress());
    // Fall back to the MAC reported by OSHI when the JDK reports none.
    if ("None".equals(mac) && counters != null) {
      String oshiMac = counters.getMacaddr();
      if (oshiMac != null && !oshiMac.isBlank()) {
        return oshiMac;
      }
    }
    return mac;
  }

  static void writeCounters(Writer writer, String interfaceName, NetworkIF counters)
          throws IOException {
    if (counters == null) {
      writer.write("    (counters unavailable)" + System.lineSeparator());
      return;
    }
    // 'updateAttributes()' refreshes the cumulative I/O numbers (bytes/packets/errors/drops) on the OSHI object before
    // they are read below.
    long bytesRecv, bytesSent, packetsRecv, packetsSent, inErrors, outErrors, inDrops;
    try {
      // When updateAttributes returns false, the values are not refreshed, so none are printed.
      if (!counters.updateAttributes()) {
        writer.write("    (counters unavailable)" + System.lineSeparator());
        return;
      }
      // All seven values are read into locals before anything is written, so a failure partway
      // leaves no half-written counter list.
      bytesRecv = counters.getBytesRecv();
      bytesSent = counters.getBytesSent();
      packetsRecv = counters.getPacketsRecv();
      packetsSent = counters.getPacketsSent();
      inErrors = counters.getInErrors();
      outErrors = counters.getOutErrors();
      inDrops = counters.getInDrops();
    } catch (Throwable t) {
      LOGGER.info("Failed to read I/O counters for interface {}", interfaceName, t);
      writer.write("    (counters unavailable: %s)".formatted(RenderingUtils.reason(t)) + System.lineSeparator());
      return;
    }
    writer.write("    bytes.recv=%d".formatted(bytesRecv) + System.lineSeparator());
    writer.write("    bytes.sent=%d".formatted(bytesSent) + System.lineSeparator());
    writer.write("    packets.recv=%d".formatted(packetsRecv) + System.lineSeparator());
    writer.write("    packets.sent=%d".formatted(packetsSent) + System.lineSeparator());
    writer.write("    errors.in=%d".formatted(inErrors) + System.lineSeparator());
    writer.write("    errors.out=%d".formatted(outErrors) + System.lineSeparator());
    writer.write("    drops.in=%d".formatted(inDrops) + System.lineSeparator());
  }

  private static void writeConnectionsBlock(Writer writer) throws IOException {
    writer.write(System.lineSeparator());
    List<IPConnection> connections;
    try {
      // A single OSHI snapshot feeds all three views below, so they agree with each other.
      connections = new SystemInfo().getOperatingSystem().getInternetProtocolStats().getConnections();
    } catch (Throwable t) {
      LOGGER.info("Failed to collect connections via OSHI", t);
      writer.write("Connections (all):" + System.lineSeparator());
      writer.write("  (not available: %s)".formatted(RenderingUtils.reason(t)) + System.lineSeparator());
      return;
    }

    // Mule connections: filter by this JVM's own PID.
    long mulePid = ProcessHandle.current().pid();
    writer.write("Connections (Mule pid=%d):".formatted(mulePid) + System.lineSeparator());
    // OSHI returns all connections on the host, so the PID filter can legitimately match nothing; that is reported
    // as a valid answer rather than an error.
    List<IPConnection> muleConnections = connections.stream()
            .filter(connection -> connection.getowningProcessId() == mulePid).toList();
    if (muleConnections.isEmpty()) {
      writer.write("  (none reported for this pid)" + System.lineSeparator());
    } else {
      for (IPConnection c : muleConnections) {
        writer.write("  " + formatConnection(c, false) + System.lineSeparator());
      }
    }

    writer.write(System.lineSeparator());
    writer.write("Listening ports (Mule pid=%d):".formatted(mulePid) + System.lineSeparator());
    boolean anyListening = false;
    for (IPConnection c : connections) {
      // This is a subset of the Mule connections above, listed again with the pid column shown.
      if (c.getState() == TcpState.LISTEN && c.getowningProcessId() == mulePid) {
        anyListening = true;
        writer.write("  " + formatConnection(c, true) + System.lineSeparator());
      }
    }
    if (!anyListening) {
      writer.write("  (none reported)" + System.lineSeparator());
    }

    // This view is host-wide. The count in the header always equals the number of lines that
    // follow.
    List<IPConnection> nonListening = connections.stream().filter(connection -> connection.getState() != TcpState.LISTEN).toList();
    writer.write(System.lineSeparator());
    writer.write("Connections (non-listening, count=%d):".formatted(nonListening.size()) + System.lineSeparator());
    for (IPConnection c : nonListening) {
      // pid= kept here because these connections may belong to any process.
      writer.write("  " + formatConnection(c, true) + System.lineSeparator());
    }
  }

  /**
   * Renders one OSHI {@link IPConnection} as a {@code type=… state=… local=… foreign=… [pid=N]} line.
   *
   * @param c  non-null connection
   * @param withPid include the owning-process PID column
   * @return the formatted one-line representation.
   */
  static String formatConnection(IPConnection c, boolean withPid) {
    StringBuilder sb = new StringBuilder()
            .append("type=").append(c.getType())
            .append(" state=").append(c.getState())
            .append(" local=").append(ipPort(c.getLocalAddress(), c.getLocalPort()))
            .append(" foreign=").append(ipPort(c.getForeignAddress(), c.getForeignPort()));
    if (withPid) {
      sb.append(" pid=").append(c.getowningProcessId());
    }
    return sb.toString();
  }

  /**
   * Renders a raw address and port as {@code host:port} (IPv4) or {@code [host]:port} (IPv6, with the longest run
   * of zero groups collapsed). A missing or empty address and {@code port == 0} are rendered as the wildcard
   * {@value WILDCARD}. Unparseable addresses (any non-4/non-16 length, or {@link InetAddress#getByAddress(byte[])}
   * throwing) collapse to {@value UNPARSEABLE_ADDRESS}.
   *
   * @param address raw network address bytes (4 for IPv4, 16 for IPv6), may be {@code null}
   * @param port    port number, {@code 0} for the wildcard convention
   * @return the formatted one-line representation.
   */
  static String ipPort(byte[] address, int port) {
    String host;
    // Null or empty bytes mean the wildcard. Port 0 is rendered as "*" on its own, so null with
    // port 0 gives "*:*".
    if (address == null || address.length == 0) {
      host = WILDCARD;
    } else {
      try {
        // getByAddress accepts only 4 or 16 bytes. Any other length throws, and the catch below
        // turns that into "?".
        host = InetAddress.getByAddress(address).getHostAddress();
        if (host.indexOf(':') >= 0) {
          // InetAddress.getHostAddress() returns IPv6 addresses with all 8 groups.
          host = compressIpv6(host);
        }
      } catch (Exception e) {
        host = UNPARSEABLE_ADDRESS;
      }
    }
    String portPart = port == 0 ? WILDCARD : Integer.toString(port);
    // Any host still containing ':' is IPv6 and gets brackets so the port separator stays
    // unambiguous, as in "[::1]:8080". "*" and "?" are never bracketed.
    if (host.indexOf(':') >= 0) {
      return "[%s]:%s".formatted(host, portPart);
    }
    return "%s:%s".formatted(host, portPart);
  }

  /**
   * Collapses the longest run (of at least two) of {@code 0} groups of an IPv6 address to {@code ::}. For instance,
   * {@code 2001:db8:1:0:0:0:0:1} → {@code 2001:db8:1::1}.
   *
   * @param expanded a full IPv6 address (output of {@link InetAddress#getHostAddress()})
   * @return the same address with the longest run of zero groups collapsed
   */
  static String compressIpv6(String expanded) {
    String[] groups = expanded.split(":");
    // Collapse the longest run of zero-groups (length >= 2). Single zero groups are kept as they are.
    int bestStart = -1;
    int bestLen = 0;
    int curStart = -1;
    int curLen = 0;
    for (int i = 0; i < groups.length; i++) {
      if ("0".equals(groups[i])) {
        // A run's start is recorded at its first zero group and kept while the run continues.
        curStart = curLen == 0 ? i : curStart;
        curLen++;
        // The strict > keeps the first of two equally long runs, so 1:0:0:2:0:0:3:4 becomes
        // 1::2:0:0:3:4.
        if (curLen > bestLen) {
          bestLen = curLen;
          bestStart = curStart;
        }
      } else {
        curLen = 0;
      }
    }
    // A lone zero group stays as "0", so 2001:db8:0:1:1:1:1:1 is returned unchanged.
    if (bestLen < 2) {
      return expanded;
    }
    StringJoiner head = new StringJoiner(":");
    for (int i = 0; i < bestStart; i++) {
      head.add(groups[i]);
    }
    StringJoiner tail = new StringJoiner(":");
    for (int i = bestStart + bestLen; i < groups.length; i++) {
      tail.add(groups[i]);
    }
    // An empty head or tail yields a leading or trailing "::". For example, 0:0:0:0:0:0:0:1
    // becomes ::1, and fe80:0:0:0:0:0:0:0 becomes fe80::.
    return head + "::" + tail;
  }

  private static String formatMac(byte[] mac) {
    if (mac == null || mac.length == 0) {
      return "None";
    }
    StringJoiner joiner = new StringJoiner(":");
    for (byte b : mac) {
      // %02X prints a negative byte as its unsigned value, so (byte) -1 becomes FF.
      joiner.add("%02X".formatted(b));
    }
    return joiner.toString();
  }

  private static String flags(NetworkInterface iface) throws SocketException {
    StringJoiner joiner = new StringJoiner("|");
    if (iface.isUp()) {
      joiner.add("UP");
    }
    if (iface.isLoopback()) {
      joiner.add("LOOPBACK");
    }
    if (iface.isPointToPoint()) {
      joiner.add("POINTOPOINT");
    }
    if (iface.isVirtual()) {
      joiner.add("VIRTUAL");
    }
    if (iface.supportsMulticast()) {
      joiner.add("MULTICAST");
    }
    // "None" is returned when no flag applies, matching the mac and addrs lines.
    return joiner.length() == 0 ? "None" : joiner.toString();
  }

  private static String addresses(NetworkInterface iface) {
    StringJoiner joiner = new StringJoiner("|");
    for (InetAddress address : Collections.list(iface.getInetAddresses())) {
      joiner.add(address.getHostAddress());
    }
    return joiner.length() == 0 ? "None" : joiner.toString();
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition.of(NETWORK_INFO_OPERATION_NAME, NETWORK_INFO_OPERATION_DESCRIPTION);
  }
}
