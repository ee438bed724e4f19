/*
 * Stand-in for the host runtime's scheduler configuration API, which can't be had here: only the members this module calls,
 * and the getters a SchedulerService reads them back with.
 */
package org.mule.runtime.api.scheduler;

/**
 * Settings of a custom {@link Scheduler}, built fluently from {@link #config()}.
 */
public class SchedulerConfig {

  private String schedulerName;
  private int maxConcurrentTasks;

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  public SchedulerConfig withName(String schedulerName) {
    this.schedulerName = schedulerName;
    return this;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    return this;
  }

  public String getSchedulerName() {
    return schedulerName;
  }

  public int getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }
}
