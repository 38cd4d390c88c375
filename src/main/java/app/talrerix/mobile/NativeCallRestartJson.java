/*
 * Checks the JSON of the call-restart protocol in both directions. command parses an incoming
 * object into a Command. body builds the outgoing request for a call. clean copies a server reply
 * into a new object that holds only the fields checked for the given action. All three rely on
 * NativeCallRestartPolicy.valid for the action, revision and SDP rules, and every rejection is an
 * IllegalArgumentException, never a default value.
 */
package app.talrerix.mobile;

import org.json.JSONObject;

/** Strict JSON validation for the call-restart protocol. */
public final class NativeCallRestartJson {
    private NativeCallRestartJson() {}

    /**
     * revision is 0 and sdp is null unless action is "answer".
     */
    public static final class Command {
        public final String action;
        public final int revision;
        public final String sdp;

        private Command(String action, int revision, String sdp) {
            this.action = action;
            this.revision = revision;
            this.sdp = sdp;
        }
    }

    /**
     * org.json stores parsed whole numbers as Integer or Long; range 0 to Integer.MAX_VALUE. For
     * example, 3 gives 3, while 3.0, "3" or 2147483648 throw.
     */
    private static int integer(Object value) {
        // Accept only exact integer values: no decimals, strings, booleans, or other objects.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException();
        }
        long number = ((Number) value).longValue();
        if (number < 0 || number > Integer.MAX_VALUE) throw new IllegalArgumentException();
        return (int) number;
    }

    /**
     * Range 1 to 2^53−1, the largest integer a double holds exactly.
     */
    private static long expiry(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException();
        }
        long number = ((Number) value).longValue();
        if (number < 1 || number > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException();
        }
        return number;
    }

    public static Command command(JSONObject body) throws Exception {
        if (body == null || !(body.opt("action") instanceof String)) {
            throw new IllegalArgumentException();
        }
        String action = body.getString("action");
        boolean answer = "answer".equals(action);
        // "answer" must carry exactly action, revision and sdp; every other action carries action
        // alone, so any extra key throws.
        if (body.length() != (answer ? 3 : 1)) throw new IllegalArgumentException();
        int revision = answer ? integer(body.opt("revision")) : 0;
        // A non-string sdp becomes null, which valid then rejects for "answer".
        String sdp = answer && body.opt("sdp") instanceof String
            ? body.getString("sdp")
            : null;
        if (!NativeCallRestartPolicy.valid(action, revision, sdp)) {
            throw new IllegalArgumentException();
        }
        return new Command(action, revision, sdp);
    }

    /**
     * The outgoing SDP is nested under description with type "answer", unlike the flat sdp field
     * of an incoming command.
     */
    public static JSONObject body(String callId, String action, int revision, String sdp)
        throws Exception {
        if (!ActiveCallPolicy.valid(callId) || !NativeCallRestartPolicy.valid(action, revision, sdp)) {
            throw new IllegalArgumentException();
        }
        JSONObject body = new JSONObject().put("id", callId).put("action", action);
        if ("answer".equals(action)) {
            body.put("revision", revision)
                .put("description", new JSONObject().put("type", "answer").put("sdp", sdp));
        }
        return body;
    }

    public static JSONObject clean(String action, JSONObject response) throws Exception {
        // A reply with an "error" key fails for every action; an unknown action reaches the read
        // check below and throws there.
        if (response == null || response.has("error")) throw new IllegalArgumentException();
        JSONObject output = new JSONObject();
        if ("advertise".equals(action)) {
            if (!(response.opt("supported") instanceof Boolean)) throw new IllegalArgumentException();
            return output.put("supported", response.getBoolean("supported"));
        }
        if ("answer".equals(action) || "request".equals(action)) {
            if (!Boolean.TRUE.equals(response.opt("ok"))) throw new IllegalArgumentException();
            return output.put("ok", true);
        }
        if (!"read".equals(action) || !(response.opt("supported") instanceof Boolean)
            || !(response.opt("requested") instanceof Boolean)
            || !response.has("restart")) {
            throw new IllegalArgumentException();
        }
        int revision = integer(response.opt("revision"));
        output.put("supported", response.getBoolean("supported"))
            .put("requested", response.getBoolean("requested"))
            .put("revision", revision);
        Object restart = response.opt("restart");
        // A null restart is kept as an explicit JSON null.
        if (restart == JSONObject.NULL) return output.put("restart", JSONObject.NULL);
        if (!(restart instanceof JSONObject)) throw new IllegalArgumentException();
        JSONObject item = (JSONObject) restart;
        int itemRevision = integer(item.opt("revision"));
        // The restart revision must be at least 1 and equal the outer one: outer 2 with restart 2
        // passes, and 0 with 0 throws.
        if (itemRevision < 1 || itemRevision != revision) {
            throw new IllegalArgumentException();
        }
        JSONObject offer = item.optJSONObject("offer");
        if (offer == null || !"offer".equals(offer.opt("type"))
            || !(offer.opt("sdp") instanceof String)) {
            throw new IllegalArgumentException();
        }
        String sdp = offer.getString("sdp");
        if (!sdp.startsWith("v=0") || sdp.length() > 24_000) throw new IllegalArgumentException();
        return output.put("restart", new JSONObject()
            .put("revision", itemRevision)
            .put("expiresAt", expiry(item.opt("expiresAt")))
            .put("offer", new JSONObject().put("type", "offer").put("sdp", sdp)));
    }
}
