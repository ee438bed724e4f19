/*
 * Stand-in for a troubleshooting tracking provider, which whoever deploys the module plugs in and none of which is here: it
 * reads the file and writes one line about it to standard output instead of recording it anywhere.
 */
package host;

import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.reason;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingTracking;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingTrackingException;

/**
 * Registered for {@link java.util.ServiceLoader} under {@code META-INF/services}.
 */
public class ConsoleTroubleshootingTracking implements TroubleshootingTracking {

  @Override
  public void record(Path sourceFile, Map<String, String> metadata) throws TroubleshootingTrackingException {
    long size;
    try (InputStream in = Files.newInputStream(sourceFile)) {
      size = in.transferTo(OutputStream.nullOutputStream());
    } catch (IOException e) {
      throw new TroubleshootingTrackingException("can't read %s: %s".formatted(sourceFile, reason(e)), e);
    }
    System.out.println("tracked %s (%d bytes) %s".formatted(sourceFile, size, metadata));
  }
}
