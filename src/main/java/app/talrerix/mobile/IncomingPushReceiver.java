/*
 * Handles a push payload from any provider. Diagnostic probes are handed off first; then the
 * payload is parsed and its arrival recorded, and a call invite is checked with the server.
 * Finally, under the IncomingNotifications class lock, ProviderIncomingGate validates the payload.
 * The resulting event is then dropped, shown as a check notice, or passed to
 * IncomingNotifications.receive.
 */
package app.talrerix.mobile;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

public final class IncomingPushReceiver {
    private IncomingPushReceiver() {}

    /**
     * priority and originalPriority are used here only to record call-invite diagnostics.
     */
    public static void receive(Context context, Map<String, String> payload,
                               PushRefreshState.Provider provider, int priority, int originalPriority) {
        if (provider == null || payload == null) return;
        if (DiagnosticProbeReceiver.receive(context, payload, provider)) return;
        long now = System.currentTimeMillis();
        // The parsed event drives only the diagnostics and the invite decision. What gets
        // displayed is the event that ProviderIncomingGate returns.
        IncomingEventPolicy.Event event = IncomingEventPolicy.inspect(payload, now);
        try {
            context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                .edit()
                .putLong("receivedAt", now)
                .putBoolean("payloadValid", event != null)
                .putString("provider", provider.name())
                .putString("result", event == null ? "invalid-event" : "received")
                .apply();
        } catch (RuntimeException ignored) {}
        // Для приглашений существует отдельный журнал.
        if ("call_invite".equals(payload.get("type"))) {
            // Removes the full-screen and channel-importance values of the previous invite, so
            // stale values are not read alongside this one.
            try {
                context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("callInviteReceivedAt", now)
                    .putLong("callInviteResultAt", now)
                    .putString("callInviteResult", event == null ? "invalid-event" : "received")
                    .remove("callInviteFullScreenAllowed")
                    .remove("callInviteChannelImportance")
                    .putInt("callInvitePriority", priority)
                    .putInt("callInviteOriginalPriority", originalPriority)
                    .apply();
            } catch (RuntimeException ignored) {}
        }

        // A call invite asks the server whether it still rings. That is network I/O, so it runs
        // before the IncomingNotifications lock is taken.
        IncomingCallCurrentPolicy.Decision decision = event != null && "call_invite".equals(event.type)
            ? IncomingCallCurrentRuntime.check(context, payload, provider, event.id)
            : IncomingCallCurrentPolicy.Decision.RING;

        // Locking the class object takes the same monitor as IncomingNotifications' static
        // synchronized methods, so gate checking and posting cannot interleave with them.
        synchronized (IncomingNotifications.class) {
            // Проверка доверия и публикация уведомления выполняются в одной секции.
            IncomingEventPolicy.Event trustedEvent = null;
            try {
                trustedEvent = ProviderIncomingGate.inspect(
                    provider,
                    payload,
                    PushRefreshRuntime.state(context, provider),
                    now
                );
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            }
            // IOException and runtime failures from the gate count as rejection, the same as a
            // null result.
            if (trustedEvent == null) {
                try {
                    context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                        .edit()
                        .putString("result", event == null ? "invalid-event" : "delivery-binding-rejected")
                        .putLong("resultAt", now)
                        .apply();
                } catch (RuntimeException ignored) {}
                return;
            }
            // An invite the server says no longer rings is dropped; one it could not confirm gets the
            // check notification instead of ringing.
            if (decision == IncomingCallCurrentPolicy.Decision.DROP) {
                IncomingNotifications.diagnostic(context, "call-invite-not-ringing", trustedEvent);
            } else if (decision == IncomingCallCurrentPolicy.Decision.CHECK) {
                IncomingNotifications.check(context, trustedEvent);
            } else {
                // RING is also the decision for every event that is not a call invite.
                IncomingNotifications.receive(context, trustedEvent, provider);
            }
        }
    }
}
