package org.mule.runtime.module.troubleshooting.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingTracking;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers {@link TroubleshootingTracking} providers via {@link ServiceLoader} and registers them with a
 * {@link CompositeTroubleshootingTracking}.
 *
 * <p>
 * {@link #loadTrackers(CompositeTroubleshootingTracking)} looks providers up through the classloader of this class.
 */
public final class TroubleshootingTrackingLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(TroubleshootingTrackingLoader.class);

  private TroubleshootingTrackingLoader() {}

  public static void loadTrackers(CompositeTroubleshootingTracking composite) {
    // Using this class's loader rather than the thread context loader limits discovery to
    // providers visible from this module's classloader.
    ServiceLoader<TroubleshootingTracking> loader =
        ServiceLoader.load(TroubleshootingTracking.class,
                           TroubleshootingTrackingLoader.class.getClassLoader());
    // Trackers are registered in discovery order, and that is the order record invokes them and
    // the order in which failures become first or suppressed.
    loadTrackers(loader.iterator()).forEach(composite::registerTracker);
  }

  /**
   * Drains the supplied iterator into a list, skipping providers whose {@code hasNext()} or {@code next()} call throws. A
   * misbehaving provider must not abort discovery of the remaining providers; failures are logged as warnings.
   */
  static List<TroubleshootingTracking> loadTrackers(Iterator<TroubleshootingTracking> iterator) {
    List<TroubleshootingTracking> loaded = new ArrayList<>();
    while (true) {
      TroubleshootingTracking tracker;
      try {
        // hasNext() sits inside the try because ServiceLoader may load and check the provider
        // class during hasNext(), not only during next().
        if (!iterator.hasNext()) {
          return loaded;
        }
        tracker = iterator.next();
      } catch (ServiceConfigurationError | LinkageError | RuntimeException e) {
        // ServiceConfigurationError covers provider declaration/instantiation failures,
        // LinkageError covers class loading/linking problems, RuntimeException is the last-ditch guard.
        LOGGER.atWarn()
            .setMessage("Failed to load a TroubleshootingTracking provider; it will be skipped, "
                + "remaining providers are unaffected")
            .setCause(e)
            .log();
        // Re-enter the loop to pick up the next provider rather than treating the exception as terminal.
        continue;
      }
      loaded.add(tracker);
    }
  }
}
