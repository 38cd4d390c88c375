/*
 * Keeps, in memory and under one lock, the call ids that have ended and the notification keys
 * already shown, each with an expiry time after which it is pruned. shouldDisplay both decides and
 * records, so a key is shown at most once while it lives. Ended ids suppress later invites for the
 * same call. snapshot and restore convert to and from one map whose keys carry an end: or shown:
 * prefix.
 */
package app.talrerix.mobile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class IncomingEventLedger {
  private final Map<String, Long> ended = new HashMap<>();
  private final Map<String, Long> shown = new HashMap<>();

  public synchronized Map<String, Long> snapshot(long now) {
    prune(ended, now);
    prune(shown, now);
    Map<String, Long> snapshot = new HashMap<>();
    ended.forEach((id, expires) -> snapshot.put("end:" + id, expires));
    shown.forEach((key, expires) -> snapshot.put("shown:" + key, expires));
    return snapshot;
  }

  /**
   * Current state is discarded first. Only well-formed, unexpired keys within the lifetime caps
   * are kept: for example, an end entry expiring 300000 ms ahead is dropped because it exceeds
   * 120000.
   */
  public synchronized void restore(Map<String, Long> persisted, long now) {
    ended.clear();
    shown.clear();
    if (persisted == null) return;
    persisted.forEach((key, expires) -> {
      if (key == null || expires == null || expires <= now) return;
      if (key.matches("end:[A-Za-z0-9_-]{1,100}")) {
        // substring(4) strips the end: prefix, and substring(6) below strips shown:.
        if (expires - now <= 120_000L) ended.put(key.substring(4), expires);
      } else if (key.matches("shown:(call_invite|call_check|call_missed|message):[A-Za-z0-9_-]{1,100}") ||
          key.matches("shown:message_group:[a-f0-9]{64}") ||
          key.matches("shown:group_access_reminder:[a-f0-9]{64}")) {
        long maxRemaining = key.startsWith("shown:call_invite:") ||
            key.startsWith("shown:call_check:") ? 120_000L : 86_400_000L;
        if (expires - now <= maxRemaining) shown.put(key.substring(6), expires);
      }
    });
  }

  public synchronized boolean canDisplayCheck(IncomingEventPolicy.Event event, long now) {
    // A check prompt is shown once per invite id. It is tracked under its own call_check key, so
    // it does not block the invite itself.
    return event != null && "call_invite".equals(event.type) &&
        IncomingEventPolicy.remainingLifetime(event, now) > 0 &&
        canDisplay(event, now) &&
        !shown.containsKey("call_check:" + event.id);
  }

  public synchronized void recordCheck(IncomingEventPolicy.Event event, long now) {
    if (canDisplayCheck(event, now)) shown.put("call_check:" + event.id, event.expires);
  }

  public synchronized void accepted(String id, long now) {
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) return;
    prune(ended, now);
    prune(shown, now);
    // Ended marks last 120 seconds from now, whatever the event's own expiry.
    ended.put(id, now + 120_000L);
    shown.remove("call_invite:" + id);
  }

  public synchronized void recordTerminal(IncomingEventPolicy.Event event, long now) {
    if (event == null || IncomingEventPolicy.remainingLifetime(event, now) <= 0) return;
    if (!"call_end".equals(event.type) && !"call_missed".equals(event.type)) return;
    prune(ended, now);
    prune(shown, now);
    ended.put(event.id, now + 120_000L);
    shown.remove("call_invite:" + event.id);
  }

  public synchronized boolean canDisplay(IncomingEventPolicy.Event event, long now) {
    prune(ended, now);
    prune(shown, now);
    if (event == null || event.expires <= now || "call_end".equals(event.type)) return false;
    if ("call_invite".equals(event.type) && ended.containsKey(event.id)) return false;
    return !shown.containsKey(
        IncomingEventPolicy.notificationKey(event)
    );
  }

  public synchronized boolean shouldDisplay(IncomingEventPolicy.Event event, long now) {
    prune(ended, now);
    prune(shown, now);
    if (event == null || event.expires <= now) return false;
    if ("call_end".equals(event.type)) {
      // A call_end is never displayed. It only records the id as ended and clears the invite's
      // shown mark.
      recordTerminal(event, now);
      return false;
    }
    if ("call_invite".equals(event.type) && ended.containsKey(event.id)) return false;
    // A missed call also marks the id ended, yet is still displayed once under its own key.
    if ("call_missed".equals(event.type)) recordTerminal(event, now);
    String notificationKey = IncomingEventPolicy.notificationKey(event);
    if (shown.containsKey(notificationKey)) return false;
    shown.put(notificationKey, event.expires);
    return true;
  }

  private static void prune(Map<String, Long> values, long now) {
    // Removing through the values iterator deletes entries in place without a
    // ConcurrentModificationException.
    Iterator<Long> iterator = values.values().iterator();
    while (iterator.hasNext()) if (iterator.next() <= now) iterator.remove();
  }
}
