/*
 * Runs a self-rescheduling health check on one daemon thread: each tick runs pulse, then asks
 * check whether the call session is still active. An inactive answer ends the heartbeat at once.
 * An exception either counts toward two failures in a row (no classifier) or, with a retryable
 * classifier, is tolerated for a grace window timed by the injected clock. Ending through failure
 * sets closed once, shuts the worker down and runs unavailable. close() stops the same way without
 * running unavailable. Nothing runs until start() is called; start() after close() or a second
 * start() does nothing.
 */
package app.talrerix.mobile;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Periodically pulses and checks the native call session and stops once it is no longer active. */
public final class NativeCallHeartbeat implements AutoCloseable {
  public interface Check { boolean active() throws Exception; }
  private final Check check;
  private final Runnable pulse, unavailable;
  private final long interval, graceNanos;
  private final Predicate<Exception> retryable;
  private final LongSupplier clock;
  private final AtomicBoolean closed = new AtomicBoolean(), started = new AtomicBoolean();
  private final ScheduledExecutorService worker;
  /**
   * Only tick() reads or writes these two, and it always runs on the single worker thread.
   */
  private Long unavailableSince; private int failures;

  public NativeCallHeartbeat(Check check, Runnable pulse, Runnable unavailable) {
    this(check, pulse, unavailable, 5_000);
  }

  NativeCallHeartbeat(Check check, Runnable pulse, Runnable unavailable, long interval) {
    this(check, pulse, unavailable, interval, null, 0, System::nanoTime);
  }

  public NativeCallHeartbeat(Check check, Runnable pulse, Runnable unavailable,
      Predicate<Exception> retryable, long graceMillis) {
    this(check, pulse, unavailable, 5_000, retryable, graceMillis, System::nanoTime);
  }

  NativeCallHeartbeat(Check check, Runnable pulse, Runnable unavailable, long interval,
      Predicate<Exception> retryable, long graceMillis, LongSupplier clock) {
    // A classifier and a grace window must come together: graceMillis 0 requires a null
    // classifier, and any value from 1 to 30000 requires one. For example, a classifier with
    // graceMillis 0 throws here.
    if (check == null || pulse == null || unavailable == null || interval < 1
        || clock == null || graceMillis < 0 || graceMillis > 30_000
        || (retryable == null) != (graceMillis == 0))
      throw new IllegalArgumentException();
    this.retryable = retryable; graceNanos = TimeUnit.MILLISECONDS.toNanos(graceMillis);
    this.clock = clock; this.check = check; this.pulse = pulse;
    this.unavailable = unavailable; this.interval = interval;
    worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "talrerix-call-heartbeat");
      thread.setDaemon(true); return thread;
    });
  }
  public void start() {
    if (!closed.get() && started.compareAndSet(false, true)) {
      try { worker.execute(this::tick); } catch (RejectedExecutionException ignored) {}
    }
  }
  private void tick() {
    if (closed.get()) return;
    boolean transientFailure = false;
    try {
      pulse.run();
      if (!check.active()) { failed(); return; }
      // A good check clears both counters, so failures only end the heartbeat when no success
      // comes between them.
      failures = 0; unavailableSince = null;
    } catch (Exception exception) {
      if (retryable != null) {
        try { transientFailure = retryable.test(exception); }
        catch (RuntimeException classifier) { transientFailure = false; }
        // With graceMillis 10000, the first retryable failure at time t records t. Later retryable
        // failures keep the heartbeat alive until one lands at t+10s or later. A failure the
        // classifier does not accept, or one where the classifier throws, ends it at once.
        long now = clock.getAsLong();
        if (unavailableSince == null) unavailableSince = now;
        if (!transientFailure || now - unavailableSince >= graceNanos) {
          failed(); return;
        }
      }
      else if (++failures >= 2) {
        failed(); return;
      }
    }
    // The next tick is scheduled only after this one finishes, so a slow check delays every later
    // tick. A rejection from a concurrent shutdown is ignored.
    if (!closed.get()) {
      try { worker.schedule(this::tick, interval, TimeUnit.MILLISECONDS); }
      catch (RejectedExecutionException ignored) {}
    }
  }
  private void failed() {
    // The compareAndSet makes unavailable run at most once, and never after close() has won the
    // flag.
    if (closed.compareAndSet(false, true)) { worker.shutdownNow(); unavailable.run(); }
  }
  @Override public void close() { if (closed.compareAndSet(false, true)) worker.shutdownNow(); }
}
