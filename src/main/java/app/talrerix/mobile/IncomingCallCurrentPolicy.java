/*
 * Decides whether an incoming call invite should ring, be dropped, or be checked again later,
 * using a server probe and a local validity callback. inspect validates its inputs and times the
 * probe with the supplied clock. It re-checks current before and after the probe, so an invite
 * that stops being current in the meantime is dropped.
 */
package app.talrerix.mobile;

public final class IncomingCallCurrentPolicy {
    private IncomingCallCurrentPolicy() {}

    public enum Decision { RING, DROP, CHECK }

    public interface Current { boolean valid(); }
    public interface Probe { Reply read() throws Exception; }
    public interface Clock { long nanos(); }

    public static final class Reply {
        public final int status;
        public final String id;
        public final Boolean ringing;

        public Reply(int status, String id, Boolean ringing) {
            this.status = status;
            this.id = id;
            this.ringing = ringing;
        }
    }

    public static Decision inspect(
            String expectedId,
            Current current,
            Probe probe,
            Clock clock,
            long maxNanos) {
        // Ids use the same 1 to 100 character alphabet as stored invites. The time budget must be
        // above zero and at most 5 seconds.
        if (expectedId == null || !expectedId.matches("[A-Za-z0-9_-]{1,100}")
                || current == null || probe == null || clock == null
                || maxNanos <= 0 || maxNanos > 5_000_000_000L) return Decision.DROP;
        final long started = clock.nanos();
        if (!current.valid()) return Decision.DROP;
        final Reply reply;
        try {
            reply = probe.read();
        } catch (Exception ignored) {
            return current.valid() ? Decision.CHECK : Decision.DROP;
        }
        if (!current.valid()) return Decision.DROP;
        final long elapsed = clock.nanos() - started;
        // A reply that used the whole budget or more, or a clock that went backwards, is not
        // trusted, so the invite is re-checked instead.
        if (elapsed < 0 || elapsed >= maxNanos) return Decision.CHECK;
        if (reply == null) return Decision.CHECK;
        // 401, 403 and 409 drop the invite. Otherwise only a 200 for the same id with a non-null
        // ringing flag decides: true rings and false drops. Status 500, or a 200 for another id,
        // gives CHECK.
        if (reply.status != 401 && reply.status != 403 && reply.status != 409) {
            if (reply.status != 200 || !expectedId.equals(reply.id)
                    || reply.ringing == null) return Decision.CHECK;
            return reply.ringing ? Decision.RING : Decision.DROP;
        }
        return Decision.DROP;
    }
}
