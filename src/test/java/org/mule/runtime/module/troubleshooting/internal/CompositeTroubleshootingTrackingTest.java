/*
 * Checks the tracking composite that hands one file and its metadata to every registered provider,
 * both in the blocking record call and in recordAsync, which runs on a scheduler taken from a
 * wired scheduler service. It also checks the loader that registers providers into the composite.
 * Providers are mostly lambdas registered by hand, so each test decides which ones fail and how.
 * Asynchronous failures come back as the cause of the CompletionException thrown by join, which
 * failureOf unwraps.
 */
package org.mule.runtime.module.troubleshooting.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingTracking;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingTrackingException;

import host.ThreadPoolSchedulerService;

class CompositeTroubleshootingTrackingTest {

  /**
   * This file is never created on disk; it only reaches lambda providers, which ignore it, throw,
   * or store it.
   */
  private static final Path FILE = Path.of("heap.hprof");
  private static final Map<String, String> METADATA = Map.of("case", "42");

  @Test
  void loadedProvidersRecordAsync(@TempDir Path dir) throws Exception {
    // Unlike FILE, this path exists, since it goes to the providers the loader registers rather
    // than to test lambdas.
    Path file = Files.writeString(dir.resolve("thread-dump.txt"), "dump");
    CompositeTroubleshootingTracking composite = new CompositeTroubleshootingTracking();
    TroubleshootingTrackingLoader.loadTrackers(composite);
    composite.withSchedulerService(new ThreadPoolSchedulerService());

    // Without this check the join below would also pass with no provider loaded at all.
    assertFalse(composite.isEmpty());
    composite.recordAsync(file, METADATA).join();
  }

  @Test
  void recordCallsEveryProviderAndThrowsFirstFailure() {
    TroubleshootingTrackingException first = new TroubleshootingTrackingException("first");
    TroubleshootingTrackingException second = new TroubleshootingTrackingException("second");
    List<Path> recorded = new ArrayList<>();
    CompositeTroubleshootingTracking composite = new CompositeTroubleshootingTracking();
    IllegalStateException bug = new IllegalStateException("bug");
    composite.registerTracker((file, metadata) -> {
      throw first;
    });
    composite.registerTracker((file, metadata) -> {
      throw bug;
    });
    composite.registerTracker((file, metadata) -> recorded.add(file));
    composite.registerTracker((file, metadata) -> {
      throw second;
    });

    // The providers are ordered as a checked failure, a runtime failure, a recording provider and
    // a second checked failure. The recording list proves that calls go on past failures and that
    // only the first failure is thrown.
    assertSame(first, assertThrows(TroubleshootingTrackingException.class, () -> composite.record(FILE, METADATA)));
    assertEquals(List.of(FILE), recorded);
    // Later failures are suppressed onto the first in registration order. The
    // IllegalStateException is wrapped before being suppressed, hence getCause, while the second
    // checked exception is suppressed as thrown.
    assertEquals(2, first.getSuppressed().length);
    assertSame(bug, first.getSuppressed()[0].getCause());
    assertSame(second, first.getSuppressed()[1]);
  }

  @Test
  void recordAsyncFailures() {
    CompositeTroubleshootingTracking unwired = new CompositeTroubleshootingTracking();
    unwired.registerTracker((file, metadata) -> {
    });
    unwired.registerTracker((file, metadata) -> {
    });
    // Two providers are registered, and the returned failure carries one suppressed exception, so
    // later failures are gathered onto the first as in the blocking record.
    Throwable notWired = failureOf(unwired);
    assertEquals("Troubleshooting tracking unavailable: async scheduler not wired", notWired.getMessage());
    assertEquals(1, notWired.getSuppressed().length);

    IllegalStateException bug = new IllegalStateException("bug");
    CompositeTroubleshootingTracking throwing = new CompositeTroubleshootingTracking();
    throwing.registerTracker((file, metadata) -> {
      throw bug;
    });
    throwing.withSchedulerService(new ThreadPoolSchedulerService());
    // Asynchronously, a provider's runtime exception is wrapped in a
    // TroubleshootingTrackingException that keeps its message and has it as cause.
    Throwable wrapped = failureOf(throwing);
    assertEquals("bug", wrapped.getMessage());
    assertSame(bug, wrapped.getCause());

    // A stopped scheduler is returned by both factory methods, so whichever one the composite asks
    // for refuses the submission, and the refusal gets its own message.
    Scheduler stopped = new ThreadPoolSchedulerService().ioScheduler();
    stopped.stop();
    CompositeTroubleshootingTracking rejected = new CompositeTroubleshootingTracking();
    rejected.registerTracker((file, metadata) -> {
    });
    rejected.withSchedulerService(new SchedulerService() {

      @Override
      public Scheduler ioScheduler() {
        return stopped;
      }

      @Override
      public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
        return stopped;
      }
    });
    assertEquals("Troubleshooting tracking rejected: async scheduler unavailable", failureOf(rejected).getMessage());
  }

  /**
   * The classes are compared exactly, so a subclass of TroubleshootingTrackingException would fail
   * the test; callers then check its message and cause.
   */
  private static Throwable failureOf(CompositeTroubleshootingTracking composite) {
    Throwable cause = assertThrows(CompletionException.class, () -> composite.recordAsync(FILE, METADATA).join()).getCause();
    assertEquals(TroubleshootingTrackingException.class, cause.getClass());
    return cause;
  }

  @Test
  void loaderSkipsProviderThatFailsToLoad() {
    TroubleshootingTracking good = (file, metadata) -> {
    };
    Iterator<TroubleshootingTracking> providers = new Iterator<>() {

      private int next;

      @Override
      public boolean hasNext() {
        return next < 2;
      }

      @Override
      public TroubleshootingTracking next() {
        // The increment runs before the throw, so the failing call still advances the iterator;
        // otherwise hasNext would stay true and every next call would throw again.
        if (next++ == 0) {
          throw new ServiceConfigurationError("broken provider");
        }
        return good;
      }
    };

    // The broken provider is skipped and the provider after it still loads.
    assertEquals(List.of(good), TroubleshootingTrackingLoader.loadTrackers(providers));
  }
}
