/*
 * Holds one static flag that at most one caller can set through acquire until release clears it,
 * and decides whether an update may install automatically.
 */
package app.talrerix.mobile;

import java.util.concurrent.atomic.AtomicBoolean;

/** Process-wide exclusivity for the downloader/package-installer hand-off. */
public final class AppUpdateInstallGate {
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private AppUpdateInstallGate() {}

    public static boolean acquire() { return BUSY.compareAndSet(false, true); }

    /**
     * Clears the flag for any caller, so only the caller whose acquire succeeded should call it.
     */
    public static void release() { BUSY.set(false); }

    /**
     * Example: editorIdleMillis 119 999 refuses even a newer version; 120 000 or more passes.
     */
    public static boolean automatic(long remote, long installed, boolean troubleshooting,
                                    boolean activeSession, boolean enabled,
                                    boolean alreadyAttempted, long editorIdleMillis) {
        return remote > installed && !troubleshooting && !activeSession && enabled
                && !alreadyAttempted && editorIdleMillis >= 120_000L;
    }
}
