/*
 * Maps each push provider to its refresh job id and server rotate path, maps a job id back to a
 * provider, and supplies Slots, a synchronized holder of one work value per provider. FCM uses
 * PushRefreshRuntime.JOB_ID and the native-push path; every other provider uses the fixed id and
 * the rustore path.
 */
package app.talrerix.mobile;

import java.util.EnumMap;

public final class ProviderRefreshPolicy {
    private ProviderRefreshPolicy() {
    }

    public static int jobId(PushRefreshState.Provider provider) {
        if (provider == null) throw new IllegalArgumentException("Provider required");
        return provider == PushRefreshState.Provider.FCM ? PushRefreshRuntime.JOB_ID : 5066835;
    }

    public static String path(PushRefreshState.Provider provider) {
        if (provider == null) throw new IllegalArgumentException("Provider required");
        return provider == PushRefreshState.Provider.FCM
                ? "/demo/native-push/rotate"
                : "/demo/native-push-rustore/rotate";
    }

    /**
     * A null name defaults to FCM. A name that is not a Provider constant makes valueOf throw, and
     * a job id that differs from that provider's id gives null as well.
     */
    public static PushRefreshState.Provider inspect(int actualJobId, String providerName) {
        try {
            PushRefreshState.Provider provider = PushRefreshState.Provider.valueOf(
                    providerName == null ? "FCM" : providerName
            );
            return jobId(provider) == actualJobId ? provider : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Compares by identity, so finish removes a value only when that exact object is still stored;
     * after replace, finishing the older work returns false and leaves the newer one.
     */
    public static final class Slots<T> {
        private final EnumMap<PushRefreshState.Provider, T> values =
                new EnumMap<>(PushRefreshState.Provider.class);

        public synchronized T replace(PushRefreshState.Provider provider, T value) {
            if (provider == null || value == null) {
                throw new IllegalArgumentException("Provider work required");
            }
            // Returns the value it replaced, or null when the slot was empty.
            return values.put(provider, value);
        }

        public synchronized T peek(PushRefreshState.Provider provider) {
            return values.get(provider);
        }

        public synchronized T remove(PushRefreshState.Provider provider) {
            return values.remove(provider);
        }

        public synchronized boolean current(PushRefreshState.Provider provider, T expected) {
            return expected != null && values.get(provider) == expected;
        }

        public synchronized boolean finish(PushRefreshState.Provider provider, T expected) {
            if (!current(provider, expected)) return false;
            values.remove(provider);
            return true;
        }
    }
}
