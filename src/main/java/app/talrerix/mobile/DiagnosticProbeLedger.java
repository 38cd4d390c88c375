/*
 * Records diagnostic probe ids so that each one is accepted at most once while it is unexpired.
 */
package app.talrerix.mobile;

import java.util.Map;

final class DiagnosticProbeLedger {
    static boolean claim(
        Map<String, Long> seen,
        String probeId,
        long expiresAt,
        long now
    ) {
        // Accepts only expiries in the window (now, now + 60000]: with now at 1000, an expiry of
        // 61000 passes and 61001 fails. The map is changed in place and is not synchronized here.
        if (
            seen == null ||
            probeId == null ||
            !probeId.matches("[a-f0-9]{32}") ||
            now <= 0 ||
            expiresAt <= now ||
            expiresAt - now > 60_000
        ) {
            return false;
        }

        // Pruning applies the same rules, so expired or malformed entries give up their slot
        // before the duplicate check and the 20-entry limit.
        seen.entrySet().removeIf(entry ->
            entry.getKey() == null ||
            !entry.getKey().matches("[a-f0-9]{32}") ||
            entry.getValue() == null ||
            entry.getValue() <= now ||
            entry.getValue() - now > 60_000);
        if (seen.containsKey(probeId) || seen.size() >= 20) return false;
        seen.put(probeId, expiresAt);
        return true;
    }
}
