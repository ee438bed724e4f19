/*
 * Stand-in for the host runtime's scheduler API, which can't be had here: only the members this module calls.
 */
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ExecutorService;

/**
 * An executor of the host's, stopped by whoever obtained it.
 */
public interface Scheduler extends ExecutorService {

  void stop();
}
