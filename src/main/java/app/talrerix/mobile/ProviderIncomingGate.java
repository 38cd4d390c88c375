/*
 * Returns null unless the stored state belongs to the expected provider and accepts the payload's
 * notification_owner and notification_binding at nowMillis, and otherwise passes the payload to
 * IncomingEventPolicy.inspect for the event.
 */
package app.talrerix.mobile;

import java.util.Map;

public final class ProviderIncomingGate {
    private ProviderIncomingGate() {
    }

    public static IncomingEventPolicy.Event inspect(
            PushRefreshState.Provider expected,
            Map<String, String> data,
            PushRefreshState state,
            long nowMillis
    ) {
        if (expected == null || data == null || state == null || state.provider() != expected) {
            return null;
        }
        if (!state.acceptsDelivery(
                data.get("notification_owner"),
                data.get("notification_binding"),
                nowMillis
        )) return null;
        return IncomingEventPolicy.inspect(data, nowMillis);
    }
}
