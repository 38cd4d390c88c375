/*
 * Keeps at most one pending "#..." route whose fragment MessageNotificationTarget can parse, with
 * the empty string meaning none. A valid offer replaces any earlier route, and all access is
 * synchronized.
 */
package app.talrerix.mobile;

/** Holds one validated message route until it is taken. */
public final class PendingMessageRoute {
  private String pending = "";

  public synchronized boolean offer(final String route) {
    if (route == null || !route.startsWith("#")
        || MessageNotificationTarget.parseFragment(route.substring(1)) == null) {
      return false;
    }
    pending = route;
    return true;
  }

  public synchronized String peek() {
    return pending;
  }

  /**
   * The route is returned and cleared only when providerUrl equals it exactly; otherwise it stays
   * pending and "" is returned.
   */
  public synchronized String take(final String providerUrl) {
    if (pending.isEmpty() || !pending.equals(providerUrl)) return "";
    final String route = pending;
    pending = "";
    return route;
  }

  public synchronized void clear() {
    pending = "";
  }
}
