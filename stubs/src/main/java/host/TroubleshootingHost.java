/*
 * Stand-in for the host runtime that loads this module, which can't be had here: it creates the operations and runs the
 * one named on the command line, with an empty argument map, into standard output.
 */
package host;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.NetworkInfoOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation;

/**
 * {@code OPERATION} runs that operation; a name that no operation has lists the operations and exits with 1.
 */
public final class TroubleshootingHost {

  private TroubleshootingHost() {}

  public static void main(String[] args) throws Exception {
    SchedulerService schedulerService = new ThreadPoolSchedulerService();
    String command = args.length > 0 ? args[0] : "";
    List<TroubleshootingOperation> operations =
        List.of(new NetworkInfoOperation(), new PlatformConnectivityOperation(schedulerService));
    for (TroubleshootingOperation operation : operations) {
      if (operation.getDefinition().name().equals(command)) {
        Writer writer = new OutputStreamWriter(System.out);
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
}
