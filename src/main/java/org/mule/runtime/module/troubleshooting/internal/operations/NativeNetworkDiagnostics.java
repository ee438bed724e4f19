package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux-only network diagnostics implemented by driving the host's standard command-line tools ({@code ping} with a
 * <em>don't-fragment</em> flag for the path-MTU estimate, and a {@code traceroute} variant for the hop-by-hop route), reading the raw text they print.
 * All process invocation is abstracted behind {@link ProcessRunner} (whose production form, {@link #defaultProcessRunner(SchedulerService)}, drains
 * the child's merged stdout/stderr as it runs on an {@link SchedulerService#ioScheduler() I/O scheduler}, so a tool that emits more output than the
 * OS pipe buffer can't stall).
 *
 * <p>Path MTU is estimated by first probing the maximum payload size with {@code ping -M do}; if that doesn't get through, the minimum size is probed
 * and the largest payload that gets through is binary-searched between the two. The IP and ICMP header size is added on top to express the answer in
 * IP-MTU terms.</p>
 *
 * <p>Traceroute tries {@code tcptraceroute}, then {@code traceroute -T} (TCP-SYN), then {@code traceroute -I} (ICMP); the first one that completes
 * with exit code 0 provides the hops.</p>
 *
 * <p>On a non-Linux platform these return a result whose detail explains why nothing was done, so the operation still yields a sensible (if
 * unavailable) result rather than failing.</p>
 */
final class NativeNetworkDiagnostics {

  private static final Logger LOGGER = LoggerFactory.getLogger(NativeNetworkDiagnostics.class);

  /**
   * Payload sizes we sweep over. {@link #MIN_PROBE_PAYLOAD_BYTES} is the lower anchor of the binary search; {@link #MAX_PROBE_PAYLOAD_BYTES} is chosen
   * so payload + 8-byte ICMP header + 20-byte IPv4 header exactly equals the 1500-byte Ethernet MTU.
   */
  private static final int MIN_PROBE_PAYLOAD_BYTES = 548;
  private static final int MAX_PROBE_PAYLOAD_BYTES = 1472;

  /**
   * IPv4 (20) + ICMP (8) header bytes added on top of {@code ping -s} payload to derive the IP-MTU figure.
   */
  private static final int IP_ICMP_HEADER_BYTES = 28;

  /** Utility class, not meant to be instantiated. */
  private NativeNetworkDiagnostics() {}

  /**
   * Whether the current operating system is Linux (the platform these helpers support).
   *
   * @return {@code true} on Linux, {@code false} otherwise
   */
  static boolean isLinux() {
    // A missing os.name property defaults to an empty string, which yields false.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
  }

  /**
   * Three-state outcome of a {@code ping} invocation. {@link #UNAVAILABLE} means the {@code ping} binary could not be started (any
   * {@link IOException} from {@link ProcessRunner#run(List, long)}); {@link #NO_REPLY} means the binary did start but did not produce a successful
   * reply for the given host.
   */
  private enum PingOutcome {
    REPLIED,
    NO_REPLY,
    UNAVAILABLE
  }

  /**
   * Runs external commands for the native diagnostics, so all process invocation for these helpers stays behind a single seam: production code runs
   * the command via {@link ProcessBuilder} (see {@link #defaultProcessRunner(SchedulerService)}).
   *
   * <p>Implementations capture the merged stdout/stderr stream and surface, via {@link ProcessRunResult#completed()}, whether the process exited within
   * {@code timeoutMillis}; a launch failure is reported by throwing.</p>
   */
  @FunctionalInterface
  interface ProcessRunner {

    /**
     * Runs the command and collects its output, giving it at most {@code timeoutMillis}.
     *
     * @param command  the command and its arguments
     * @param timeoutMillis upper bound on how long to let the process run
     * @return the outcome
     * @throws IOException if the process could not be started (e.g. binary not found)
     */
    ProcessRunResult run(List<String> command, long timeoutMillis) throws IOException;
  }

  /**
   * Estimates the path MTU toward {@code host} by attempting {@code ping} with the Linux <em>don't-fragment</em> flag and binary-searching for the
   * largest working payload. Defaults the host-OS gate to {@link #isLinux()}.
   */
  static PathMtuResult estimatePathMtu(String host, ProcessRunner runner, long perPingTimeoutMillis) {
    return estimatePathMtu(host, runner, perPingTimeoutMillis, isLinux());
  }

  /**
   * Estimates the path MTU toward {@code host} using Linux {@code ping}'s {@code -M do} (don't-fragment) flag by:
   * <ol>
   *   <li>First trying the maximum probe size ({@link #MAX_PROBE_PAYLOAD_BYTES}, which with ICMP+IP headers fills a 1500-byte Ethernet MTU exactly).
   *       If it succeeds, no search is needed.</li>
   *   <li>Otherwise confirming the minimum probe size ({@link #MIN_PROBE_PAYLOAD_BYTES}) passes; if it doesn't, the host very likely doesn't answer
   *       ICMP echoes at all and we return an inconclusive result.</li>
   *   <li>Otherwise binary-searching for the largest payload between those two anchors that gets through without fragmentation.</li>
   * </ol>
   * The ICMP+IP header size ({@value #IP_ICMP_HEADER_BYTES}) is added back so the reported figure is in IP-MTU terms.
   *
   * <p>Returns an inconclusive result (rather than throwing) when the host OS isn't Linux or when no {@code ping} binary is available.</p>
   *
   * @param host                 target hostname or IP
   * @param runner               collaborator that executes the {@code ping} process
   * @param perPingTimeoutMillis timeout for each individual ping probe
   * @param isLinux              whether the host OS is Linux (the only platform with {@code ping -M do})
   * @return the estimate (or an explanatory inconclusive result)
   */
  static PathMtuResult estimatePathMtu(String host, ProcessRunner runner, long perPingTimeoutMillis, boolean isLinux) {
    // A non-Linux host gets checked=false, and no ping is launched.
    if (!isLinux) {
      return new PathMtuResult(false, null, "path MTU discovery only supported on Linux");
    }
    int low = MIN_PROBE_PAYLOAD_BYTES;
    int high = MAX_PROBE_PAYLOAD_BYTES;

    // Fast path: if a probe at the maximum size gets through, no need to probe the lower bound or binary-search.
    PingOutcome highOutcome = pingWithDfBit(host, high, runner, perPingTimeoutMillis);
    // UNAVAILABLE ends the estimate at once, because every later probe would fail to launch the
    // same way.
    if (highOutcome == PingOutcome.UNAVAILABLE) {
      return new PathMtuResult(false, null, "no ping binary available");
    }
    if (highOutcome == PingOutcome.REPLIED) {
      return new PathMtuResult(true, high + IP_ICMP_HEADER_BYTES,
          "no fragmentation up to " + (high + IP_ICMP_HEADER_BYTES) + " bytes");
    }

    // High anchor failed: fragmentation somewhere in the path, OR the host doesn't answer ping at all. Disambiguate via
    // the lower bound.
    PingOutcome lowOutcome = pingWithDfBit(host, low, runner, perPingTimeoutMillis);
    if (lowOutcome == PingOutcome.UNAVAILABLE) {
      return new PathMtuResult(false, null, "no ping binary available");
    }
    // The result is inconclusive rather than unchecked: checked stays true while the MTU is null,
    // and renderPathMtu prints that as "unknown".
    if (lowOutcome != PingOutcome.REPLIED) {
      return new PathMtuResult(true, null,
          "even the minimum probe size (" + (low + IP_ICMP_HEADER_BYTES) + " bytes) did not get through without fragmentation;"
              + " the host may not respond to ICMP, or this process may lack ICMP echo privileges (CAP_NET_RAW / net.ipv4.ping_group_range)");
    }
    // Binary search: 'low' is the largest ping payload we know fits, 'high' is the smallest we know fragments. Stop when
    // the gap is 8 bytes or less.
    while (high - low > 8) {
      // With the anchors 548 and 1472, the first probe is 1010. A reply moves low to 1010;
      // otherwise high drops to 1010. The gap of 924 shrinks to 8 or less after about seven
      // probes.
      int mid = (low + high) / 2;
      if (pingWithDfBit(host, mid, runner, perPingTimeoutMillis) == PingOutcome.REPLIED) {
        low = mid;
      } else {
        high = mid;
      }
    }
    // This is reached only after the minimum probe replied, so low always holds a payload known to
    // pass. A payload of 1464, for example, reports 1492.
    return new PathMtuResult(true, low + IP_ICMP_HEADER_BYTES, "estimated via don't-fragment ping sweep");
  }

  /**
   * Issues one {@code ping -M do -s <size> -c 1 -W <sec> host} (Linux: set the DF bit, one echo request, explicit reply wait timeout) and returns
   * a tri-state outcome: {@link PingOutcome#REPLIED} on a successful echo, {@link PingOutcome#NO_REPLY} on a non-zero exit / timeout / other failure,
   * {@link PingOutcome#UNAVAILABLE} when the {@code ping} binary could not be started (the caller should give up rather than retry).
   * The {@code -W} value is derived from {@code timeoutMillis} (in whole seconds, rounded up, never below 1).
   */
  private static PingOutcome pingWithDfBit(String host, int payloadBytes, ProcessRunner runner, long timeoutMillis) {
    try {
      // ping's -W expects whole seconds. Round up and clamp to >= 1 so -W never sees 0.
      int timeoutSeconds = Math.max(1, (int) ((timeoutMillis + 999L) / 1000L));
      ProcessRunResult result = runner.run(List.of("ping",
          "-M", "do",
          "-s", String.valueOf(payloadBytes),
          "-c", "1",
          "-W", String.valueOf(timeoutSeconds),
          host), timeoutMillis);
      // A timed-out probe has exit code -1 and counts as NO_REPLY, the same as a non-zero exit.
      return result.completed() && result.exitCode() == 0 ? PingOutcome.REPLIED : PingOutcome.NO_REPLY;
    } catch (IOException e) {
      // The ping binary could not be started at all, so signal that to the caller via UNAVAILABLE.
      LOGGER.debug("Don't-fragment ping at payload size {} could not be started for {}", payloadBytes, host, e);
      return PingOutcome.UNAVAILABLE;
    } catch (Exception e) {
      // Any other exception, including a runtime one from the runner, counts as an unanswered
      // probe, so the search goes on.
      LOGGER.debug("Don't-fragment ping at payload size {} failed for {}", payloadBytes, host, e);
      return PingOutcome.NO_REPLY;
    }
  }

  /**
   * Writes a one-line summary of the path-MTU estimate (the MTU when known and the {@code detail}).
   * Top-level entry point that starts rendering at base indentation. Use the {@link #renderPathMtu(Writer, PathMtuResult, Indenter)} overload to inherit
   * indentation from an enclosing level.
   */
  static void renderPathMtu(Writer writer, PathMtuResult result) throws IOException {
    renderPathMtu(writer, result, new Indenter());
  }

  static void renderPathMtu(Writer writer, PathMtuResult result, Indenter indent) throws IOException {
    if (!result.checked()) {
      writer.write(indent + "pathMtu: n/a (" + result.detail() + ")" + System.lineSeparator());
      return;
    }
    // A null MTU with checked true is the case where even the minimum probe got no reply.
    String mtu = result.estimatedPathMtuBytes() != null ? result.estimatedPathMtuBytes() + " bytes" : "unknown";
    writer.write(indent + "pathMtu: " + mtu + " (" + result.detail() + ")" + System.lineSeparator());
  }

  /**
   * Runs {@code traceroute} toward {@code host} and captures the hop-by-hop output. Defaults the host-OS gate to {@link #isLinux()}.
   */
  static TracerouteResult traceroute(String host, int port, ProcessRunner runner, long timeoutMillis) {
    return traceroute(host, port, runner, timeoutMillis, isLinux());
  }

  /**
   * Runs {@code traceroute} toward {@code host} and captures the hop-by-hop output.
   * <p>
   * The candidates are tried in this order, and the first one that completes with exit code 0 wins:
   * <ol>
   *   <li>TCP-SYN probing to {@code port} via {@code tcptraceroute}</li>
   *   <li>TCP-SYN probing to {@code port} via {@code traceroute -T}</li>
   *   <li>ICMP echo probing via {@code traceroute -I}</li>
   * </ol>
   *
   * <p>Each candidate is launched as-is; this class never escalates privileges.</p>
   *
   * <p>When no candidate succeeds (or on non-Linux), a not-attempted result with an explanatory detail is returned.</p>
   *
   * @param host target hostname or IP
   * @param port target port for the TCP-SYN probes
   * @param runner collaborator that executes each candidate traceroute process
   * @param timeoutMillis per-attempt timeout for the underlying subprocess
   * @param isLinux whether the host OS is Linux (the only platform the diagnostic supports)
   * @return the captured hops on success, or the reason it was not performed otherwise
   */
  static TracerouteResult traceroute(String host, int port, ProcessRunner runner, long timeoutMillis, boolean isLinux) {
    if (!isLinux) {
      return new TracerouteResult(false, null, Collections.emptyList(), "traceroute only supported on Linux");
    }
    // Later candidates run only when the earlier one returned null. Up to three processes can run,
    // each with the full timeout, so the worst case is about three times timeoutMillis.
    TracerouteResult result = tryTraceroute("tcp", List.of("tcptraceroute", host, String.valueOf(port)), runner, timeoutMillis);
    if (result == null) {
      result = tryTraceroute("tcp", List.of("traceroute", "-T", "-p", String.valueOf(port), host), runner, timeoutMillis);
    }
    if (result == null) {
      result = tryTraceroute("icmp", List.of("traceroute", "-I", host), runner, timeoutMillis);
    }
    // This is reached when all three candidates failed to launch, timed out or exited non-zero.
    // The detail text is the same for every one of these cases.
    if (result == null) {
      result = new TracerouteResult(false, null, Collections.emptyList(),
          "no traceroute binary available (tried tcptraceroute, traceroute -T, traceroute -I)");
    }
    return result;
  }

  private static TracerouteResult tryTraceroute(String method, List<String> command, ProcessRunner runner,
                                                long timeoutMillis) {
    // Returns null when this candidate could not be run or did not succeed, so the caller tries the next one.
    try {
      ProcessRunResult result = runner.run(command, timeoutMillis);
      // A timed-out or non-zero run yields null just like a launch failure, so a failed
      // candidate's partial output is discarded.
      if (!result.completed() || result.exitCode() != 0) {
        return null;
      }
      return new TracerouteResult(true, method, splitLines(result.output()), null);
    } catch (Exception notAvailable) {
      // The catch takes Exception rather than only IOException, so a runtime failure in one
      // candidate still falls through to the next.
      LOGGER.debug("{} traceroute via '{}' was not available or failed", method, command.get(0), notAvailable);
      return null;
    }
  }

  /**
   * Writes the captured traceroute hop lines, or the explanation of why it was not performed.
   * Top-level entry point that starts rendering at base indentation. Use the {@link #renderTraceroute(Writer, TracerouteResult, Indenter)} overload to
   * inherit indentation from an enclosing level.
   */
  static void renderTraceroute(Writer writer, TracerouteResult result) throws IOException {
    renderTraceroute(writer, result, new Indenter());
  }

  static void renderTraceroute(Writer writer, TracerouteResult result, Indenter indent) throws IOException {
    writer.write(indent + "traceroute:" + System.lineSeparator());
    Indenter hopIndent = indent.child();
    // When not attempted, method is null and hops is empty, so only the detail line follows the
    // header.
    if (!result.attempted()) {
      writer.write(hopIndent + "n/a (" + result.detail() + ")" + System.lineSeparator());
      return;
    }
    writer.write(hopIndent + "method=" + result.method() + System.lineSeparator());
    for (String hop : result.hops()) {
      writer.write(hopIndent + hop + System.lineSeparator());
    }
  }

  private static List<String> splitLines(String output) {
    List<String> lines = new ArrayList<>();
    // Only '\n' splits lines. trim() also drops a trailing '\r', and blank lines are skipped, so
    // hops never holds an empty entry.
    for (String line : output.split("\n")) {
      if (!line.isBlank()) {
        lines.add(line.trim());
      }
    }
    return lines;
  }

  /**
   * Outcome of running an external command via a {@link ProcessRunner}. A launch failure is reported by the runner throwing
   * {@link IOException} instead, so {@code completed}/{@code exitCode} here mean "it timed out" or a real exit — never "binary missing".
   *
   * @param completed whether the process finished within the runner's timeout
   * @param exitCode  the process exit code; {@code -1} when not {@code completed}
   * @param output    the captured combined stdout/stderr
   */
  record ProcessRunResult(boolean completed, int exitCode, String output) {}

  /**
   * Real {@link ProcessRunner} backed by a {@link ProcessBuilder}, for production use. Stderr is merged into stdout and the combined stream is drained
   * by a task on the {@link SchedulerService#ioScheduler() I/O scheduler} while the calling thread waits for the process, so a tool that emits more
   * output than the OS pipe buffer can't block on a full pipe. A process that doesn't finish within the timeout is forcibly destroyed. The I/O scheduler
   * obtained for a run is stopped once the run is over.
   *
   * @param schedulerService source of the {@link SchedulerService#ioScheduler() I/O scheduler} used to drain process output off the caller's thread
   */
  static ProcessRunner defaultProcessRunner(SchedulerService schedulerService) {
    return (command, timeoutMillis) -> runProcess(command, timeoutMillis, schedulerService);
  }

  private static ProcessRunResult runProcess(List<String> command, long timeoutMillis, SchedulerService schedulerService)
      throws IOException {
    // A missing scheduler is reported as IOException, so callers treat it like a binary that could
    // not start: UNAVAILABLE for ping, the next candidate for traceroute.
    if (schedulerService == null) {
      LOGGER.error("Cannot run native diagnostics command '{}': no SchedulerService has been wired in",
          command.get(0));
      throw new IOException("no SchedulerService available to run native diagnostics command '" + command.get(0) + "'");
    }
    Scheduler ioScheduler = schedulerService.ioScheduler();
    if (ioScheduler == null) {
      LOGGER.error("Cannot run native diagnostics command '{}': SchedulerService returned no I/O scheduler",
          command.get(0));
      throw new IOException("no I/O scheduler available to run native diagnostics command '" + command.get(0) + "'");
    }
    // A launch failure, such as the binary not being on PATH, surfaces here as IOException and
    // propagates to the caller.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    final StringBuilder output = new StringBuilder();
    // Drain the merged output on the I/O scheduler while this thread waits for the process to exit.
    Runnable drainTask = () -> {
      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          output.append(line).append('\n');
        }
      } catch (IOException e) {
        // The stream goes away when the process is destroyed; whatever was read so far is kept.
      }
    };
    // The drain starts before the wait. A child that filled the pipe buffer would otherwise block,
    // and waitFor would run to its full timeout.
    Future<?> drainTaskFuture = ioScheduler.submit(drainTask);
    boolean completed;
    try {
      // An interrupted wait counts as not completed. The process is then killed, and the interrupt
      // flag is restored for the caller.
      completed = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      completed = false;
    }
    if (!completed) {
      // destroyForcibly closes the child's output, which ends the drain's readLine loop through
      // EOF or an IOException.
      process.destroyForcibly();
    }
    try {
      // Wait at most 1 s for the drain. When it finishes, Future.get also makes its appends to
      // output visible to this thread. If it times out, the returned output may be partial.
      drainTaskFuture.get(1000L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException e) {
      LOGGER.debug("Drain task did not complete for command '{}'", command.get(0), e);
    } finally {
      // The I/O scheduler obtained for this call is stopped after every run, whether or not the
      // drain finished. Each run calls ioScheduler() again.
      ioScheduler.stop();
    }
    // exitValue() is read only when waitFor returned true, because it throws
    // IllegalThreadStateException for a process that is still running. Otherwise -1 is reported.
    return new ProcessRunResult(completed, completed ? process.exitValue() : -1, output.toString());
  }

  /**
   * Outcome of a path-MTU estimation.
   *
   * @param checked               whether the estimation was performed (i.e. we are on Linux with a {@code ping} binary available); when
   *                              {@code false} the {@code estimatedPathMtuBytes} is {@code null}
   * @param estimatedPathMtuBytes the estimated path MTU in bytes, or {@code null} when not checked or inconclusive
   * @param detail                short explanation of the result
   */
  record PathMtuResult(boolean checked, Integer estimatedPathMtuBytes, String detail) {}

  /**
   * Outcome of a traceroute run.
   *
   * @param attempted whether a traceroute binary was run successfully (i.e. we are on Linux with one available)
   * @param method  the traceroute strategy that produced the hops ({@code "tcp"} for TCP-SYN probing via {@code tcptraceroute} or
   *                {@code traceroute -T}, or {@code "icmp"} for the ICMP echo fallback); {@code null} when not attempted
   * @param hops    the non-blank output lines, empty when not attempted
   * @param detail  short explanation of why the run was not attempted, or {@code null} when it was
   */
  record TracerouteResult(boolean attempted, String method, List<String> hops, String detail) {}
}
