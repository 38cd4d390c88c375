/*
 * Claims diagnostic probe pushes: a valid, unexpired probe for the bound owner is accepted once and
 * recorded in the delivery diagnostics. Every probe-typed push is consumed here, valid or not.
 */
package app.talrerix.mobile;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final class DiagnosticProbeReceiver {
    private static final Map<String, Long> seen = new HashMap<>();

    private DiagnosticProbeReceiver() {}

    static synchronized boolean receive(
        Context context,
        Map<String, String> data,
        PushRefreshState.Provider provider
    ) {
        if (!"diagnostic_probe_v1".equals(data.get("type"))) return false;
        long now = System.currentTimeMillis();
        try {
            String id = DiagnosticProbePolicy.inspect(data, PushRefreshRuntime.state(context, provider), now);
            if (id != null && DiagnosticProbeLedger.claim(seen, id, Long.parseLong(data.get("expires_at")), now)) {
                context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("diagnosticProbeId", id)
                    .putString("diagnosticProbeProvider", provider.name())
                    .putLong("diagnosticProbeReceivedAt", now)
                    .apply();
            }
        } catch (Exception ignored) {
            // An unreadable push state means the probe cannot be trusted; it is still consumed.
        }
        return true;
    }

    static synchronized void clear(Context context) {
        seen.clear();
        context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
            .edit()
            .remove("diagnosticProbeId")
            .remove("diagnosticProbeProvider")
            .remove("diagnosticProbeReceivedAt")
            .apply();
    }
}
