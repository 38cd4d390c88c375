/*
 * Validates a diagnostic probe push payload and returns its probe id, or null on any mismatch.
 */
package app.talrerix.mobile;

import java.util.Map;

final class DiagnosticProbePolicy {
    static String inspect(
        Map<String, String> data,
        PushRefreshState pushState,
        long now
    ) {
        if (data == null || pushState == null || now <= 0) return null;
        // Exactly six entries are allowed, matching the six keys read below, so any extra key
        // rejects the payload.
        if (data.size() != 6) return null;
        if (!"diagnostic_probe_v1".equals(data.get("type"))) return null;
        if (!"app.talrerix.mobile.demo".equals(data.get("app_id"))) return null;

        String id = data.get("probe_id");
        String expiryValue = data.get("expires_at");
        // A limit of 16 digits keeps the value well inside long range, so parsing cannot overflow.
        if (
            id == null ||
            !id.matches("[a-f0-9]{32}") ||
            expiryValue == null ||
            !expiryValue.matches("[0-9]{1,16}")
        ) return null;

        long expiresAt;
        try {
            expiresAt = Long.parseLong(expiryValue);
        } catch (NumberFormatException e) {
            return null;
        }
        // Uses the same 60000 window as DiagnosticProbeLedger.claim: the probe must expire after
        // now and no more than 60000 later.
        if (expiresAt <= now || expiresAt - now > 60_000) return null;
        // The push state makes the final decision on the owner and binding values.
        if (!pushState.acceptsDelivery(
            data.get("notification_owner"),
            data.get("notification_binding"),
            now
        )) return null;
        return id;
    }
}
