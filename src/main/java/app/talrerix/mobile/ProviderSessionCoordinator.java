/*
 * Coordinates revoking and binding of per-provider push refresh sessions through two callbacks:
 * States loads each provider's PushRefreshState, and Effects cancels scheduled work and clears
 * stored data. revokeAll tears down every provider, revokeIfCurrent tears down one provider only
 * while the caller's owner and binding still match, and bind stores a new grant after revoking all
 * providers when another owner holds a live identity. Failures in cancel, revoke and clear calls
 * are caught and reported as false, while IOException from States.get in the last two methods
 * reaches the caller.
 */
package app.talrerix.mobile;

import java.io.IOException;

public final class ProviderSessionCoordinator {
    private ProviderSessionCoordinator() {
    }

    public interface States {
        PushRefreshState get(PushRefreshState.Provider provider) throws IOException;
    }

    public interface Effects {
        void cancel(PushRefreshState.Provider provider);

        boolean clearProvider(PushRefreshState.Provider provider);

        boolean clearAll();
    }

    public static boolean revokeAll(States states, Effects effects) {
        // complete records any cancel or revoke failure; the loop goes on past failures so each
        // provider is tried.
        boolean complete = true;
        boolean cleared = false;
        for (PushRefreshState.Provider provider : PushRefreshState.Provider.values()) {
            try {
                effects.cancel(provider);
            } catch (RuntimeException ignored) {
                complete = false;
            }
            try {
                states.get(provider).revoke();
            } catch (IOException | RuntimeException ignored) {
                complete = false;
            }
        }
        // clearAll is tried even after failures, and an exception from it counts as not cleared.
        try {
            cleared = effects.clearAll();
        } catch (RuntimeException ignored) {
        }
        // If one revoke throws but clearAll returns true, the result is still false.
        return cleared && complete;
    }

    /**
     * Acts only when owner and binding match the current refresh grant at now. A mismatch returns
     * false with nothing cancelled or revoked.
     */
    public static boolean revokeIfCurrent(
            States states,
            Effects effects,
            PushRefreshState.Provider provider,
            String owner,
            String binding,
            long now
    ) throws IOException {
        if (provider == null) return false;
        PushRefreshState state = states.get(provider);
        if (!state.matchesRefreshGrant(owner, binding, now)) return false;
        // Cancel, revoke and clear are each tried on their own, so one failure does not skip the
        // others.
        boolean cancelled = true;
        try {
            effects.cancel(provider);
        } catch (RuntimeException ignored) {
            cancelled = false;
        }
        try {
            state.revoke();
        } catch (IOException | RuntimeException ignored) {
            cancelled = false;
        }
        boolean cleared = false;
        try {
            cleared = effects.clearProvider(provider);
        } catch (RuntimeException ignored) {
        }
        return cleared && cancelled;
    }

    public static boolean bind(
            States states,
            Effects effects,
            PushRefreshState.Provider provider,
            String owner,
            String binding,
            long expires,
            String token,
            long now
    ) throws IOException {
        if (provider == null || owner == null || owner.isEmpty()) {
            throw new IllegalArgumentException("Provider and owner required");
        }
        PushRefreshState state = states.get(provider);
        // expires must be strictly later than now, so an equal value is rejected.
        if (
                expires <= now ||
                !state.validReceipt(owner, binding, expires, token)
        ) {
            throw new IllegalArgumentException("Invalid foreground receipt");
        }
        boolean foreign = false;
        // Any live identity not prefixed by owner plus a newline belongs to another owner. In that
        // case every provider is revoked first, and bind returns false if that fails.
        for (PushRefreshState.Provider candidate : PushRefreshState.Provider.values()) {
            String identity = states.get(candidate).deliveryIdentity(now);
            // The newline is part of the prefix: for owner "a", an identity "a\nx" is this
            // owner's, but "ab\nx" counts as foreign.
            if (identity != null && !identity.startsWith(owner + "\n")) {
                foreign = true;
            }
        }
        // When nothing is foreign, the other providers are left as they are.
        if (foreign && !revokeAll(states, effects)) return false;
        // Not caught, so a failure here reaches the caller before anything is cleared.
        state.bind(owner, binding, expires, token);
        boolean cleared = false;
        try {
            cleared = effects.clearProvider(provider);
        } catch (RuntimeException ignored) {
        }
        // If clearing fails, the new grant is revoked again and bind returns false; an IOException
        // from that revoke reaches the caller.
        if (!cleared) {
            state.revoke();
            return false;
        }
        return true;
    }
}
