package org.mule.runtime.module.troubleshooting.internal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingTracking;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingTrackingException;

/**
 * Process-wide {@link TroubleshootingTracking} that fans out to all providers discovered via {@link java.util.ServiceLoader}, or
 * to any providers directly {@link #registerTracker(TroubleshootingTracking) registered}.
 *
 * <p>
 * Singleton accessed via {@link #getInstance()}.
 *
 * <p>
 * Fan-out failure policy (applies to {@link #record(Path, Map)} and {@link #recordAsync(Path, Map)}): all providers are invoked
 * even if one fails; the first failure is re-thrown and subsequent failures attach as suppressed.
 */
public class CompositeTroubleshootingTracking implements TroubleshootingTracking {

  /**
   * Eagerly created, so every getInstance() call returns this same object.
   */
  private static final CompositeTroubleshootingTracking INSTANCE = new CompositeTroubleshootingTracking();

  /**
   * Bounded thread count for the internal async executor.
   */
  static final int MAX_ASYNC_THREADS = 4;

  /**
   * Logical scheduler name of the internal async executor.
   */
  static final String ASYNC_SCHEDULER_NAME = "troubleshooting-tracking-async";

  /**
   * Effectively-unbounded queue depth for the internal executor.
   */
  static final int EFFECTIVELY_UNBOUNDED_QUEUE_SIZE = Integer.MAX_VALUE;

  public static CompositeTroubleshootingTracking getInstance() {
    return INSTANCE;
  }

  /**
   * Plain ArrayList with no locking: registration is expected to finish before record or
   * recordAsync iterate it, because a concurrent add can make the iteration throw
   * ConcurrentModificationException.
   */
  private final List<TroubleshootingTracking> trackers = new ArrayList<>();

  /**
   * Runtime-owned scheduler-backed executor for {@link #recordAsync}. Wired via {@link #withSchedulerService}; null until then.
   * Tracker calls are dispatched on this dedicated scheduler rather than on {@code ForkJoinPool.commonPool()}.
   */
  private volatile Executor asyncExecutor;

  CompositeTroubleshootingTracking() {}

  public void registerTracker(TroubleshootingTracking tracker) {
    trackers.add(tracker);
  }

  public boolean isEmpty() {
    return trackers.isEmpty();
  }

  /**
   * Wires a runtime-supplied {@link SchedulerService} so that {@link #recordAsync(Path, Map)} can dispatch on a named, bounded
   * scheduler. Each call replaces any previously wired executor, and stops the scheduler it created.
   */
  public void withSchedulerService(SchedulerService schedulerService) {
    Executor previous = this.asyncExecutor;
    // Concurrency is capped at 4 tasks, while the queue depth is Integer.MAX_VALUE, so submissions
    // are effectively never refused for queue space.
    this.asyncExecutor = schedulerService.customScheduler(SchedulerConfig.config()
        .withName(ASYNC_SCHEDULER_NAME)
        .withMaxConcurrentTasks(MAX_ASYNC_THREADS),
                                                          EFFECTIVELY_UNBOUNDED_QUEUE_SIZE);
    if (previous instanceof Scheduler scheduler) {
      scheduler.stop();
    }
  }

  @Override
  public void record(Path sourceFile, Map<String, String> metadata)
      throws TroubleshootingTrackingException {
    // Collect-then-throw so one failing tracker never stops later ones; the first failure is the
    // one thrown, the rest ride along as suppressed.
    TroubleshootingTrackingException first = null;
    for (TroubleshootingTracking tracker : trackers) {
      try {
        tracker.record(sourceFile, metadata);
      } catch (TroubleshootingTrackingException | RuntimeException e) {
        // As in recordAsync, an unchecked failure is converted, so callers only ever see the tracking type.
        if (first == null) {
          first = asTrackingException(e);
        } else {
          first.addSuppressed(asTrackingException(e));
        }
      }
    }
    if (first != null) {
      throw first;
    }
  }

  /**
   * Non-blocking variant of {@link #record(Path, Map)}: submits the per-provider {@code record(...)} calls to the runtime-owned
   * scheduler executor and returns immediately. Without wiring, every provider's future fails with a
   * {@link TroubleshootingTrackingException}.
   *
   * <p>
   * The returned future completes once every registered tracker has finished. Failure semantics mirror {@link #record(Path, Map)}:
   * the first {@link TroubleshootingTrackingException} is wrapped in a {@link CompletionException}; subsequent failures attach as
   * suppressed before the future completes exceptionally. Callers MAY {@code join()} the returned future to observe the outcome
   * synchronously.
   */
  public CompletableFuture<Void> recordAsync(Path sourceFile, Map<String, String> metadata) {
    // Snapshot the executor reference once so a concurrent withSchedulerService can't split
    // the per-future decision between two different executors mid-call.
    Executor executor = this.asyncExecutor;
    // Per-tracker futures, NOT a single future that invokes all providers in sequence,
    // so a slow/hanging provider does not prevent later providers from being attempted.
    List<CompletableFuture<Void>> futures = new ArrayList<>(trackers.size());
    for (TroubleshootingTracking tracker : trackers) {
      // Each tracker gets its own failed future here, so the combined result lists one suppressed
      // failure per registered tracker.
      if (executor == null) {
        // No executor wired yet: surface this as a per-provider failure rather than silently no-op'ing.
        futures.add(CompletableFuture.<Void>failedFuture(new CompletionException(
                                                                                 new TroubleshootingTrackingException("Troubleshooting tracking unavailable: async scheduler not wired"))));
        continue;
      }
      try {
        futures.add(CompletableFuture.runAsync(() -> {
          try {
            tracker.record(sourceFile, metadata);
          } catch (TroubleshootingTrackingException e) {
            // Wrap the checked exception so CompletableFuture accepts it.
            throw new CompletionException(e);
          }
        }, executor));
      } catch (RejectedExecutionException ree) {
        // A scheduler that refuses the task becomes a failed future for this tracker only. The
        // loop keeps dispatching the remaining trackers.
        futures.add(CompletableFuture.<Void>failedFuture(new CompletionException(
                                                                                 new TroubleshootingTrackingException("Troubleshooting tracking rejected: async scheduler unavailable",
                                                                                                                      ree))));
      }
    }
    // An empty tracker list gives allOf with no futures, which completes at once with null.
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
        .handle((ignored, throwable) -> {
          // Mirror record(...) failure semantics: collect every per-tracker failure,
          // first failure becomes the top-level cause, the rest attach as suppressed.
          TroubleshootingTrackingException first = null;
          // allOf only reports one failure, so each future is joined here to gather all of them.
          // Every future is already complete at this point, so join() does not block.
          for (CompletableFuture<Void> future : futures) {
            try {
              future.join();
            } catch (CompletionException ce) {
              // join() wraps failures in CompletionException, so the cause is unwrapped here.
              // Causes that are not TroubleshootingTrackingException, such as a RuntimeException
              // from a tracker, are converted so callers only ever see the tracking type.
              TroubleshootingTrackingException tracking = asTrackingException(ce.getCause());
              if (first == null) {
                first = tracking;
              } else {
                first.addSuppressed(tracking);
              }
            }
          }
          if (first != null) {
            // The future completes exceptionally with this CompletionException, and its cause is
            // the first tracking failure.
            throw new CompletionException(first);
          }
          return null;
        });
  }

  /**
   * The type pattern needs Java 16 or later. When wrapping, the original message is kept and the
   * original throwable becomes the cause.
   */
  private static TroubleshootingTrackingException asTrackingException(Throwable cause) {
    return cause instanceof TroubleshootingTrackingException tracking ? tracking
        : new TroubleshootingTrackingException(cause.getMessage(), cause);
  }
}
