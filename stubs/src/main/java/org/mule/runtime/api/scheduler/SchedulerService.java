/*
 * Stand-in for the host runtime's scheduler service API, which can't be had here: only the members this module calls.
 */
package org.mule.runtime.api.scheduler;

/**
 * Hands out the host's {@link Scheduler schedulers}.
 */
public interface SchedulerService {

  /**
   * A scheduler for blocking work, such as reading a process's output.
   */
  Scheduler ioScheduler();

  /**
   * A scheduler that runs at most {@link SchedulerConfig#getMaxConcurrentTasks()} tasks at once over a queue of
   * {@code queueSize} waiting tasks.
   */
  Scheduler customScheduler(SchedulerConfig config, int queueSize);
}
