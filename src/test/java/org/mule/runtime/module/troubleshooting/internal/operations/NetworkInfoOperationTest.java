/*
 * Checks the network report that the operation's callback writes for the running host, and pins
 * its address and connection formatting helpers with fixed inputs. The live report varies by
 * machine, so only its header lines are checked.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oshi.software.os.InternetProtocolStats.IPConnection;
import oshi.software.os.InternetProtocolStats.TcpState;

class NetworkInfoOperationTest {

  @Test
  void callbackWritesHostInterfacesAndConnectionBlocks() throws Exception {
    StringWriter writer = new StringWriter();
    new NetworkInfoOperation().getCallback().execute(Map.of(), writer);

    String report = writer.toString();
    // The connection headers name this JVM's own process id.
    long pid = ProcessHandle.current().pid();
    assertTrue(report.startsWith("Host:" + System.lineSeparator() + "  host.network.hostname="), report);
    assertTrue(report.contains("Interfaces:" + System.lineSeparator()), report);
    assertTrue(report.contains("Connections (Mule pid=%d):".formatted(pid)), report);
    assertTrue(report.contains("Listening ports (Mule pid=%d):".formatted(pid)), report);
    assertTrue(report.contains("Connections (non-listening, count="), report);
  }

  @Test
  void addressRules() {
    // Four bytes give dotted IPv4 and sixteen give a bracketed, compressed IPv6. Null or empty
    // means any address, shown as *, and any other length gives ?; port 0 also prints as *.
    assertEquals("10.1.2.3:8080", NetworkInfoOperation.ipPort(new byte[] {10, 1, 2, 3}, 8080));
    byte[] loopback6 = new byte[16];
    loopback6[15] = 1;
    assertEquals("[::1]:443", NetworkInfoOperation.ipPort(loopback6, 443));
    assertEquals("*:*", NetworkInfoOperation.ipPort(null, 0));
    assertEquals("*:22", NetworkInfoOperation.ipPort(new byte[0], 22));
    assertEquals("?:22", NetworkInfoOperation.ipPort(new byte[5], 22));

    // The longest run of zero groups becomes ::. Between equal runs, as in 1:0:0:2:0:0:3:4, the
    // first run is compressed, and a lone zero group stays as it is.
    assertEquals("2001:db8:1::1", NetworkInfoOperation.compressIpv6("2001:db8:1:0:0:0:0:1"));
    assertEquals("fe80::", NetworkInfoOperation.compressIpv6("fe80:0:0:0:0:0:0:0"));
    assertEquals("1::2:0:0:3:4", NetworkInfoOperation.compressIpv6("1:0:0:2:0:0:3:4"));
    assertEquals("2001:db8:0:1:1:1:1:1", NetworkInfoOperation.compressIpv6("2001:db8:0:1:1:1:1:1"));

    IPConnection connection =
        new IPConnection("tcp4", new byte[] {127, 0, 0, 1}, 8081, new byte[4], 0, TcpState.LISTEN, 0, 0, 42);
    assertEquals("type=tcp4 state=LISTEN local=127.0.0.1:8081 foreign=0.0.0.0:*",
                 NetworkInfoOperation.formatConnection(connection, false));
    assertEquals("type=tcp4 state=LISTEN local=127.0.0.1:8081 foreign=0.0.0.0:* pid=42",
                 NetworkInfoOperation.formatConnection(connection, true));
  }
}
