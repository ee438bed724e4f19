/*
 * Stand-in for the host runtime's scheduler service, which can't be had here: real thread pools behind the scheduler API.
 */
package host;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * Every call hands out a new pool of daemon threads, which its {@link Scheduler#stop()} shuts down.
 */
public class ThreadPoolSchedulerService implements SchedulerService {

  /**
   * Each call here starts a pool of its own, whereas the host's IO schedulers share one pool.
   */
  @Override
  public Scheduler ioScheduler() {
    // Blocking work gets a thread of its own for every task that finds none idle.
    return new PoolScheduler("io", 0, Integer.MAX_VALUE, new SynchronousQueue<>());
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config, int queueSize) {
    int threads = config.getMaxConcurrentTasks();
    return new PoolScheduler(config.getSchedulerName(), threads, threads, new LinkedBlockingQueue<>(queueSize));
  }

  private static final class PoolScheduler extends ThreadPoolExecutor implements Scheduler {

    PoolScheduler(String name, int coreThreads, int maxThreads, BlockingQueue<Runnable> queue) {
      super(coreThreads, maxThreads, 60, TimeUnit.SECONDS, queue, threadFactory(name));
    }

    private static ThreadFactory threadFactory(String name) {
      AtomicInteger count = new AtomicInteger();
      return runnable -> {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      };
    }

    @Override
    public void stop() {
      shutdown();
    }
  }
}
