/*
 * Keeps incoming call invites, and at most one pending user action for them, in private shared
 * preferences as JSON strings. issue records an invite under "invite:<id>", bound to the
 * provider's current push delivery identity, and returns a random nonce. valid, mode and caller
 * answer only for that id and nonce while the invite is unexpired and the identity still matches.
 * enqueue turns a valid invite into a single "pending" action record, which peek reads and
 * acknowledge clears. revokeProvider, revokeAll and end delete invites and the pending record, and
 * every public method is synchronized on the class.
 */
package app.talrerix.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

public final class IncomingCallActions {
    private IncomingCallActions() {}

    /**
     * All state sits in one private preferences file, with a key "invite:<id>" for each invite
     * plus a single "pending" entry.
     */
    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("talrerix-call-actions", Context.MODE_PRIVATE);
    }

    /**
     * Ids and nonces must be 1 to 100 letters, digits, underscores or hyphens. A UUID nonce like
     * the one issue creates passes, and null fails.
     */
    private static boolean identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,100}");
    }

    /**
     * A missing key parses as "{}" and unparsable text also yields an empty object, so callers
     * read absent fields through opt* defaults instead of handling errors.
     */
    private static JSONObject read(SharedPreferences preferences, String key) {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * An invite is live only when its expiry lies ahead by at most two minutes. An expiry 90 000
     * ms ahead is active and one 150 000 ms ahead is not. A missing expires reads as 0 and is
     * always past.
     */
    private static boolean active(JSONObject value) {
        long remaining = value.optLong("expires") - System.currentTimeMillis();
        return remaining > 0 && remaining <= 120_000;
    }

    public static synchronized String issue(Context context, IncomingEventPolicy.Event event) {
        return issue(context, event, PushRefreshState.Provider.FCM);
    }

    public static synchronized String issue(
            Context context,
            IncomingEventPolicy.Event event,
            PushRefreshState.Provider provider) {
        // Only call_invite events with lifetime left are stored; anything else returns null and
        // writes nothing.
        if (event == null || !"call_invite".equals(event.type)
                || IncomingEventPolicy.remainingLifetime(event, System.currentTimeMillis()) <= 0) {
            return null;
        }
        try {
            // Tying the invite to the delivery identity makes valid reject it once that identity
            // changes. With no identity, nothing is stored.
            String binding = PushRefreshRuntime.deliveryIdentity(context, provider);
            if (binding == null) return null;
            String nonce = UUID.randomUUID().toString();
            JSONObject value = new JSONObject()
                    .put("provider", provider.name())
                    .put("binding", binding)
                    .put("nonce", nonce)
                    .put("mode", event.mode)
                    .put("caller", event.caller)
                    .put("expires", event.expires);
            // commit writes synchronously, and the nonce is returned only if the write succeeded.
            // A second issue for the same id overwrites the earlier record and its nonce.
            return storage(context).edit().putString("invite:" + event.id, value.toString()).commit()
                    ? nonce : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing record reads as {} and its zero expiry fails active, so unknown ids are rejected.
     * The inputs must be well formed, the identity must match, the invite must be unexpired and
     * the nonce must be exact.
     */
    public static synchronized boolean valid(Context context, String id, String nonce) {
        if (!identifier(id) || !identifier(nonce)) return false;
        JSONObject value = read(storage(context), "invite:" + id);
        PushRefreshState.Provider provider;
        try {
            // A stored provider name that is not an enum constant makes the invite invalid; a
            // missing one counts as FCM.
            provider = PushRefreshState.Provider.valueOf(value.optString("provider", "FCM"));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        String binding = PushRefreshRuntime.deliveryIdentity(context, provider);
        return binding != null && binding.equals(value.optString("binding")) && active(value)
                && nonce.equals(value.optString("nonce"));
    }

    public static synchronized String mode(Context context, String id, String nonce) {
        if (!valid(context, id, nonce)) return null;
        String mode = read(storage(context), "invite:" + id).optString("mode");
        // Returns only "audio" or "video". Any other stored value, or a failed validity check,
        // gives null.
        return "audio".equals(mode) || "video".equals(mode) ? mode : null;
    }

    public static synchronized String caller(Context context, String id, String nonce) {
        // Falls back to "TALRERIX" both for an invalid invite and for one without a caller field.
        if (!valid(context, id, nonce)) return "TALRERIX";
        return read(storage(context), "invite:" + id).optString("caller", "TALRERIX");
    }

    public static synchronized boolean enqueue(Context context, String id, String inviteNonce, String action) {
        // Only "answer" and "reject" for a valid invite are queued. The new record replaces any
        // earlier pending action.
        if (!valid(context, id, inviteNonce) || (!"answer".equals(action) && !"reject".equals(action))) {
            return false;
        }
        SharedPreferences preferences = storage(context);
        JSONObject invite = read(preferences, "invite:" + id);
        try {
            // The action gets its own fresh nonce, separate from the invite nonce, and copies mode
            // and expiry. getString and getLong throw if the invite lacks them, which returns
            // false without writing.
            JSONObject value = new JSONObject()
                    .put("id", id)
                    .put("inviteNonce", inviteNonce)
                    .put("nonce", UUID.randomUUID().toString())
                    .put("action", action)
                    .put("mode", invite.getString("mode"))
                    .put("expires", invite.getLong("expires"));
            return preferences.edit().putString("pending", value.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the pending action as JSON text. It returns the literal "null" when there is no
     * pending action or its invite is no longer valid, and then also deletes the stale record.
     */
    public static synchronized String peek(Context context) {
        SharedPreferences preferences = storage(context);
        JSONObject value = read(preferences, "pending");
        if (!valid(context, value.optString("id"), value.optString("inviteNonce"))) {
            preferences.edit().remove("pending").commit();
            return "null";
        }
        // The invite nonce is stripped, so the caller gets only id, action nonce, action, mode and
        // expires.
        value.remove("inviteNonce");
        return value.toString();
    }

    public static synchronized boolean acknowledge(Context context, String nonce) {
        if (!identifier(nonce)) return false;
        SharedPreferences preferences = storage(context);
        JSONObject value = read(preferences, "pending");
        // Only the action's own nonce from peek clears it. An acknowledgement carrying the nonce
        // of a replaced action therefore leaves the newer one in place.
        if (!nonce.equals(value.optString("nonce"))) return false;
        return preferences.edit().remove("pending").commit();
    }

    /**
     * Returns true only if the batched commit succeeded and no notification cancel threw.
     */
    public static synchronized boolean revokeProvider(Context context, PushRefreshState.Provider provider) {
        if (provider == null) return false;
        SharedPreferences preferences = storage(context);
        SharedPreferences.Editor editor = preferences.edit();
        JSONObject pending = read(preferences, "pending");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        boolean notificationsRemoved = true;
        for (String key : preferences.getAll().keySet()) {
            // substring(7) skips the "invite:" prefix; keys whose remainder is not a valid id are
            // left alone.
            if (!key.startsWith("invite:") || !identifier(key.substring(7))) continue;
            JSONObject invite = read(preferences, key);
            if (!provider.name().equals(invite.optString("provider", "FCM"))) continue;
            String id = key.substring(7);
            editor.remove(key);
            // A pending action that points at a removed invite is removed with it.
            if (id.equals(pending.optString("id"))) editor.remove("pending");
            if (notifications != null) {
                try {
                    // Notifications are addressed by tag "call:<id>" and id 1. A cancel that
                    // throws does not stop the loop; it only makes the result false.
                    notifications.cancel("call:" + id, 1);
                } catch (RuntimeException ignored) {
                    notificationsRemoved = false;
                }
            }
        }
        return editor.commit() && notificationsRemoved;
    }

    public static synchronized boolean revokeAll(Context context) {
        SharedPreferences preferences = storage(context);
        // Unlike revokeProvider, this removes the pending action unconditionally and every invite
        // whatever its provider.
        SharedPreferences.Editor editor = preferences.edit().remove("pending");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        boolean notificationsRemoved = true;
        for (String key : preferences.getAll().keySet()) {
            if (!key.startsWith("invite:") || !identifier(key.substring(7))) continue;
            editor.remove(key);
            if (notifications != null) {
                try {
                    notifications.cancel("call:" + key.substring(7), 1);
                } catch (RuntimeException ignored) {
                    notificationsRemoved = false;
                }
            }
        }
        return editor.commit() && notificationsRemoved;
    }

    public static synchronized void end(Context context, String id) {
        if (!identifier(id)) return;
        SharedPreferences preferences = storage(context);
        SharedPreferences.Editor editor = preferences.edit().remove("invite:" + id);
        // The pending action goes too if it belongs to this invite; the commit result is not
        // reported.
        if (id.equals(read(preferences, "pending").optString("id"))) editor.remove("pending");
        editor.commit();
    }
}
