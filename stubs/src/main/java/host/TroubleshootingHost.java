/*
 * Stand-in for the host runtime that loads this module, which can't be had here: it creates the operations and runs the
 * one named on the command line, with an empty argument map, into standard output, and it does the host's part of the
 * troubleshooting tracking and of the TLS summary of a connection provider.
 */
package host;

import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.reason;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.internal.CompositeTroubleshootingTracking;
import org.mule.runtime.module.troubleshooting.internal.TroubleshootingTrackingLoader;
import org.mule.runtime.module.troubleshooting.internal.operations.NetworkInfoOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.TlsContextRenderer;

/**
 * {@code OPERATION} runs that operation; a name that no operation has lists the operations and exits with 1.
 * {@code track FILE... key=value...} records each file with that metadata to every tracking provider found, and exits with 1
 * when any failed. {@code tls KEYSTORE PASSWORD [TRUSTSTORE PASSWORD]} renders the TLS summary of a connection provider
 * whose TLS context uses those stores.
 */
public final class TroubleshootingHost {

  private TroubleshootingHost() {}

  /**
   * An application's connection provider, as the host hands it to {@link TlsContextRenderer}.
   */
  public record TlsConnectionProvider(TlsContextFactory tlsContext) implements ConnectionProvider<Object> {
  }

  public static void main(String[] args) throws Exception {
    SchedulerService schedulerService = new ThreadPoolSchedulerService();
    String command = args.length > 0 ? args[0] : "";
    Writer writer = new OutputStreamWriter(System.out);
    if (command.equals("track")) {
      track(List.of(args).subList(1, args.length), schedulerService);
      return;
    }
    if (command.equals("tls")) {
      TlsStore trustStore = args.length > 4 ? new TlsStore(args[3], args[4], null, null, null) : null;
      TlsContext tlsContext = new TlsContext("tls", null, null, new TlsStore(args[1], args[2], null, null, null), trustStore);
      TlsContextRenderer.render(new TlsConnectionProvider(tlsContext), TroubleshootingHost.class.getClassLoader(),
                                new Indenter(), writer);
      writer.flush();
      return;
    }
    List<TroubleshootingOperation> operations =
        List.of(new NetworkInfoOperation(), new PlatformConnectivityOperation(schedulerService));
    for (TroubleshootingOperation operation : operations) {
      if (operation.getDefinition().name().equals(command)) {
        operation.getCallback().execute(Map.of(), writer);
        writer.flush();
        return;
      }
    }
    System.err.println("Unknown operation '%s'. The operations are:".formatted(command));
    for (TroubleshootingOperation operation : operations) {
      System.err.println("  %s: %s".formatted(operation.getDefinition().name(), operation.getDefinition().description()));
    }
    System.exit(1);
  }

  private static void track(List<String> args, SchedulerService schedulerService) {
    CompositeTroubleshootingTracking composite = CompositeTroubleshootingTracking.getInstance();
    TroubleshootingTrackingLoader.loadTrackers(composite);
    composite.withSchedulerService(schedulerService);
    List<Path> files = new ArrayList<>();
    Map<String, String> metadata = new LinkedHashMap<>();
    for (String arg : args) {
      int equals = arg.indexOf('=');
      if (equals > 0) {
        metadata.put(arg.substring(0, equals), arg.substring(equals + 1));
      } else {
        files.add(Path.of(arg));
      }
    }
    boolean failed = false;
    for (Path file : files) {
      try {
        composite.recordAsync(file, metadata).join();
      } catch (CompletionException e) {
        failed = true;
        System.err.println("FAILED: " + reason(e.getCause()));
        for (Throwable suppressed : e.getCause().getSuppressed()) {
          System.err.println("  suppressed: " + reason(suppressed));
        }
      }
    }
    if (failed) {
      System.exit(1);
    }
  }
}
