/*
 * Tracks which call id currently owns the service and hands out Ticket objects that are compared
 * by identity. attach replaces any previous ticket without running its callback, while fail and
 * lost run the owner's lost callback once and clear ownership.
 */
package app.talrerix.mobile;

public final class CallServiceOwnership {
    public static final class Ticket {
        private final String id;
        private final Runnable lost;

        private Ticket(String id, Runnable lost) {
            this.id = id;
            this.lost = lost;
        }
    }

    private Ticket active;

    public synchronized Ticket attach(String id, Runnable lost) {
        // The id must pass ActiveCallPolicy.valid, and a callback is required.
        if (!ActiveCallPolicy.valid(id) || lost == null) {
            throw new IllegalArgumentException();
        }
        return active = new Ticket(id, lost);
    }

    public synchronized boolean current(Ticket ticket) {
        return ticket != null && ticket == active;
    }

    public synchronized void release(String id) {
        // Clears ownership without running the lost callback, and an id that does not match
        // changes nothing.
        if (active != null && active.id.equals(id)) active = null;
    }

    public void fail(Ticket ticket) {
        Runnable lost;
        synchronized (this) {
            if (!current(ticket)) return;
            lost = active.lost;
            active = null;
        }
        // Runs outside the lock, so the callback can call back into this object without the
        // monitor being held.
        lost.run();
    }

    public void lost() {
        Ticket ticket;
        synchronized (this) {
            ticket = active;
        }
        // If another attach happened after the snapshot, fail sees a stale ticket and does
        // nothing; with no active ticket, current(null) is false.
        fail(ticket);
    }
}
