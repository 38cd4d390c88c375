/*
 * Switches call audio into communication mode and later restores the earlier mode and route,
 * working through a Port so the logic does not depend on the audio system. owned marks that this
 * object changed the mode, and ending marks an end() that did not finish.
 */
package app.talrerix.mobile;

public final class CallAudioSession {
    public interface Port {
        int mode();
        void mode(int mode);
        void communicationMode();
        boolean privateRoute();
        void restoreRoute();
    }

    private final Port port;
    private int before;
    private boolean owned;
    private boolean ending;

    public CallAudioSession(Port port) { this.port = port; }

    /**
     * Repeated calls while owned keep the first saved mode. If an earlier end() threw partway,
     * that end() is retried first. When recording needs a private route and none is available, the
     * change is undone and the error rethrown.
     */
    public void begin(boolean recording) {
        if (owned && ending) end();
        if (!owned) {
            before = port.mode();
            owned = true;
            try {
                port.communicationMode();
                if (recording && !port.privateRoute()) throw new IllegalStateException("Private call audio unavailable");
            } catch (RuntimeException e) {
                end();
                throw e;
            }
        }
    }

    public void end() {
        if (!owned) return;
        // If restoreRoute or mode throws, owned and ending both stay true, so the next begin or
        // end tries the restore again.
        ending = true;
        try {
            port.restoreRoute();
        } finally {
            port.mode(before);
        }
        owned = false;
        ending = false;
    }
}
