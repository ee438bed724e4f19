/*
 * Tests the native path MTU and traceroute probes through fake process runners that answer each
 * command with a chosen exit code and output, so no real ping or traceroute runs. Then it runs the
 * default runner with real shell commands on a scheduler service's I/O scheduler. The last boolean
 * argument of each probe stands for running on Linux; when it is false, both probes return an
 * unsupported result. A ProcessRunResult holds whether the process finished, its exit code and its
 * output.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.runtime.module.troubleshooting.internal.operations.NativeNetworkDiagnostics.PathMtuResult;
import org.mule.runtime.module.troubleshooting.internal.operations.NativeNetworkDiagnostics.ProcessRunResult;
import org.mule.runtime.module.troubleshooting.internal.operations.NativeNetworkDiagnostics.ProcessRunner;
import org.mule.runtime.module.troubleshooting.internal.operations.NativeNetworkDiagnostics.TracerouteResult;

import host.ThreadPoolSchedulerService;

class NativeNetworkDiagnosticsTest {

  /**
   * Fails the way a program that can't be started does, so every probe sees its binary as absent.
   */
  private static final ProcessRunner NO_BINARY = (command, timeoutMillis) -> {
    throw new IOException("Cannot run program \"" + command.get(0) + "\"");
  };

  @Test
  void pathMtuEstimate() {
    // Every probe replies, so the search stops at its upper limit of 1500 bytes.
    assertEquals(new PathMtuResult(true, 1500, "no fragmentation up to 1500 bytes"),
                 NativeNetworkDiagnostics.estimatePathMtu("host", (command, timeoutMillis) -> new ProcessRunResult(true, 0, ""),
                                                          1000, true));

    // Replies up to a payload of 1400 bytes: the search settles on the largest probe that replied.
    ProcessRunner upTo1400 = (command, timeoutMillis) -> new ProcessRunResult(true,
                                                                              Integer.parseInt(command.get(4)) <= 1400 ? 0 : 1, "");
    assertEquals(new PathMtuResult(true, 1427, "estimated via don't-fragment ping sweep"),
                 NativeNetworkDiagnostics.estimatePathMtu("host", upTo1400, 1000, true));

    // A runner whose processes never finish still counts as checked but yields no estimate,
    // whereas a missing binary leaves checked false.
    PathMtuResult silent = NativeNetworkDiagnostics
        .estimatePathMtu("host", (command, timeoutMillis) -> new ProcessRunResult(false, -1, ""), 1000, true);
    assertTrue(silent.checked());
    assertEquals(null, silent.estimatedPathMtuBytes());

    assertEquals(new PathMtuResult(false, null, "no ping binary available"),
                 NativeNetworkDiagnostics.estimatePathMtu("host", NO_BINARY, 1000, true));
    // Off Linux, the detail differs from the missing-binary result even though the runner is the
    // same.
    assertEquals(new PathMtuResult(false, null, "path MTU discovery only supported on Linux"),
                 NativeNetworkDiagnostics.estimatePathMtu("host", NO_BINARY, 1000, false));
  }

  @Test
  void tracerouteFallsBackInOrder() {
    List<List<String>> commands = new ArrayList<>();
    // tcptraceroute can't start, traceroute -T exits with 1, and traceroute -I succeeds; the
    // recorded commands show that each form is tried in this order and that the result names the
    // method that worked.
    TracerouteResult result = NativeNetworkDiagnostics.traceroute("host", 443, (command, timeoutMillis) -> {
      commands.add(command);
      if (command.get(0).equals("tcptraceroute")) {
        throw new IOException("not installed");
      }
      return command.get(1).equals("-T") ? new ProcessRunResult(true, 1, "needs root")
          : new ProcessRunResult(true, 0, " 1  gateway \r\n\n 2  host\n");
    }, 1000, true);

    // Output lines are trimmed, and carriage returns and blank lines are dropped.
    assertEquals(new TracerouteResult(true, "icmp", List.of("1  gateway", "2  host"), null), result);
    assertEquals(List.of(List.of("tcptraceroute", "host", "443"), List.of("traceroute", "-T", "-p", "443", "host"),
                         List.of("traceroute", "-I", "host")),
                 commands);

    assertEquals("no traceroute binary available (tried tcptraceroute, traceroute -T, traceroute -I)",
                 NativeNetworkDiagnostics.traceroute("host", 443, NO_BINARY, 1000, true).detail());
    assertEquals("traceroute only supported on Linux",
                 NativeNetworkDiagnostics.traceroute("host", 443, NO_BINARY, 1000, false).detail());
  }

  @Test
  void defaultProcessRunnerRunsCommandsOnTheIoScheduler() throws Exception {
    ProcessRunner runner = NativeNetworkDiagnostics.defaultProcessRunner(new ThreadPoolSchedulerService());

    // Standard error is merged after standard output, and a finished process keeps its non-zero
    // exit code.
    ProcessRunResult exited = runner.run(List.of("sh", "-c", "echo out; echo err >&2; exit 3"), 10_000);
    assertEquals(new ProcessRunResult(true, 3, "out\nerr\n"), exited);

    long start = System.nanoTime();
    // exec makes sleep replace the shell, so killing the process ends the sleep itself. The timing
    // check shows the runner returned long before the sleep would have ended, with finished false
    // and exit code -1.
    ProcessRunResult killed = runner.run(List.of("sh", "-c", "exec sleep 30"), 200);
    assertEquals(new ProcessRunResult(false, -1, ""), killed);
    assertTrue(System.nanoTime() - start < 10_000_000_000L);

    // A null scheduler service is only noticed when a command runs, as an IOException.
    assertThrows(IOException.class,
                 () -> NativeNetworkDiagnostics.defaultProcessRunner(null).run(List.of("sh", "-c", "true"), 1000));
  }
}
