/*
 * Turns a video-upgrade invitation into an immutable value after checking the participants, id,
 * sender, status, expiry, and the SDP descriptions that the status requires. view writes the value
 * back in the same shape. parse returns null for a null invitation and throws
 * IllegalArgumentException for anything invalid, so any non-null result has passed every check.
 */
package app.talrerix.mobile;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Validate the video upgrade fields used by native call screens. */
public final class NativeCallVideoUpgrade {
    public final String id;
    /**
     * Either "local" or "peer", relative to the local user, rather than an account id.
     */
    public final String from;
    public final String status;
    public final long expires;
    /**
     * Set for pending, answered and committed; answerSdp only for answered and committed.
     */
    public final String offerSdp;
    public final String answerSdp;

    private NativeCallVideoUpgrade(
        String id,
        String from,
        String status,
        long expires,
        String offerSdp,
        String answerSdp
    ) {
        this.id = id;
        this.from = from;
        this.status = status;
        this.expires = expires;
        this.offerSdp = offerSdp;
        this.answerSdp = answerSdp;
    }

    /**
     * The value must be a String of 1 to limit characters; numbers and "" throw, but a string of
     * spaces passes because only emptiness is checked.
     */
    private static String nonBlank(JSONObject object, String key, int limit) {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > limit) {
            throw new IllegalArgumentException("Invalid video invitation");
        }
        return (String) value;
    }

    /**
     * The nested object's type must equal expectedType, and its sdp must start with "v=0" and be
     * at most 24,000 characters.
     */
    private static String description(JSONObject invitation, String key, String expectedType) {
        JSONObject object = invitation.optJSONObject(key);
        if (object == null || !expectedType.equals(object.opt("type"))) {
            throw new IllegalArgumentException("Invalid video SDP");
        }
        String sdp = nonBlank(object, "sdp", 24_000);
        if (!sdp.startsWith("v=0")) throw new IllegalArgumentException("Invalid video SDP");
        return sdp;
    }

    public static NativeCallVideoUpgrade parse(
        JSONObject invitation,
        String caller,
        String callee,
        String localUserId
    ) {
        if (invitation == null) return null;
        // Caller and callee must be distinct valid ids, and the local user must be one of them.
        if (!NativeCallRejectPolicy.validOwner(caller)
            || !NativeCallRejectPolicy.validOwner(callee)
            || caller.equals(callee)
            || (!caller.equals(localUserId) && !callee.equals(localUserId))) {
            throw new IllegalArgumentException("Invalid video participants");
        }
        String id = nonBlank(invitation, "id", 100);
        String from = nonBlank(invitation, "from", 200);
        String status = nonBlank(invitation, "status", 24);
        // The sender must be one of the two participants.
        if (!ActiveCallPolicy.valid(id)
            || !(from.equals(caller) || from.equals(callee))) {
            throw new IllegalArgumentException("Invalid video scope");
        }
        if (!Arrays.asList(
                "pending",
                "answered",
                "committed",
                "rejected",
                "cancelled",
                "expired",
                "aborted",
                "audio_fallback"
            ).contains(status)) {
            throw new IllegalArgumentException("Invalid video state");
        }
        Object rawExpires = invitation.opt("expires");
        if (!(rawExpires instanceof Number)) {
            throw new IllegalArgumentException("Invalid video expiry");
        }
        // Any Number is accepted if its double value equals its long truncation and lies between 0
        // and 2^53−1. For example, 5.0 is read as 5, but 5.5, NaN or infinity throw.
        double numericExpires = ((Number) rawExpires).doubleValue();
        long expires = ((Number) rawExpires).longValue();
        if (!Double.isFinite(numericExpires)
            || numericExpires < 0
            || numericExpires > 9_007_199_254_740_991D
            || numericExpires != expires) {
            throw new IllegalArgumentException("Invalid video expiry");
        }
        // An offer is required once an invitation exists, and an answer only after it has been
        // answered; other statuses carry neither.
        boolean hasOffer = "pending".equals(status)
            || "answered".equals(status)
            || "committed".equals(status);
        boolean hasAnswer = "answered".equals(status) || "committed".equals(status);
        return new NativeCallVideoUpgrade(
            id,
            from.equals(localUserId) ? "local" : "peer",
            status,
            expires,
            hasOffer ? description(invitation, "offer", "offer") : null,
            hasAnswer ? description(invitation, "answer", "answer") : null
        );
    }

    /**
     * Offer and answer are written only when present, each as a type and sdp pair.
     */
    public JSONObject view() throws JSONException {
        JSONObject object = new JSONObject()
            .put("id", id)
            .put("from", from)
            .put("status", status)
            .put("expires", expires);
        if (offerSdp != null) {
            object.put("offer", new JSONObject().put("type", "offer").put("sdp", offerSdp));
        }
        if (answerSdp != null) {
            object.put("answer", new JSONObject().put("type", "answer").put("sdp", answerSdp));
        }
        return object;
    }
}
