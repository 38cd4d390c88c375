/*
 * Turns validated incoming push events into system notifications for calls, missed calls, messages
 * and group reminders. It keeps a process-wide ledger, stored as JSON under "ledger" in the
 * "talrerix-push-events" preferences, which decides whether an event may still be shown and
 * records terminal call events. The synchronized entry points first merge the stored ledger into
 * memory with restoreLedger, then consult the ledger, build and post the notification, and write
 * the ledger back with commit. Each outcome is written to the "talrerix-delivery-diagnostics"
 * preferences through diagnostic. Ringing calls use the tag "call:" plus the id and check notices
 * use "call-check:" plus the id, both with notification id 1, so cancel can target either one.
 */
package app.talrerix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IncomingNotifications {
    /**
     * The shared ledger is read and written only from methods synchronized on this class, or from
     * restoreLedger, which is called from them.
     */
    private static final IncomingEventLedger ledger = new IncomingEventLedger();
    /**
     * Becomes true once the stored ledger has been merged in and, when needed, written back. While
     * it is false, every restoreLedger call merges again.
     */
    private static boolean restored;

    private IncomingNotifications() {
    }
    /**
     * Marks the call accepted in the ledger, persists that, and removes both the ringing and the
     * check notification for the id. The call is not ended in IncomingCallActions. Ids that are
     * not 1 to 100 letters, digits, underscores or hyphens are ignored. Each step swallows runtime
     * failures, so a failed restore or write still lets cancellation happen.
     */
    public static synchronized void silenceCall(Context context, String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) return;
        try {
            restoreLedger(context);
        } catch (RuntimeException ignored) {
        }
        ledger.accepted(id, System.currentTimeMillis());
        try {
            // commit writes synchronously, so the accepted mark is stored before the notifications
            // are cancelled.
            context.getSharedPreferences("talrerix-push-events", Context.MODE_PRIVATE).edit()
                .putString("ledger", new JSONObject(ledger.snapshot(System.currentTimeMillis())).toString())
                .commit();
        } catch (RuntimeException ignored) {
        }
        NotificationManager manager = null;
        try {
            manager = context.getSystemService(NotificationManager.class);
        } catch (RuntimeException ignored) {
        }
        if (manager == null) return;
        try {
            manager.cancel("call:" + id, 1);
        } catch (RuntimeException ignored) {
        }
        try {
            manager.cancel("call-check:" + id, 1);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Silences the call and then ends it. Each step's runtime failure is swallowed, so the end
     * still runs if silencing throws.
     */
    public static synchronized void callAccepted(Context context, String id) {
        try {
            silenceCall(context, id);
        } catch (RuntimeException ignored) {
        }
        try {
            IncomingCallActions.end(context, id);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns the channel id that NotificationSectionPolicy gives for the section and call flag.
     * On API 26 and later it creates a high-importance vibrating channel with a sound when none
     * exists yet. It returns null only when the notification service is missing, and below API 26
     * it returns the id without creating anything. An existing channel is returned untouched, so
     * its title and tone stay as first created.
     */
    public static String ensureChannel(Context context, String section, boolean call) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return null;
        String id = NotificationSectionPolicy.channel(section, call);
        if (Build.VERSION.SDK_INT < 26 || manager.getNotificationChannel(id) != null) return id;
        NotificationChannel channel = new NotificationChannel(id, NotificationSectionPolicy.title(section, call), NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        String toneName = NotificationSectionPolicy.toneResource(section, call);
        // getIdentifier returns 0 when no raw resource has that name. That selects the system
        // default ringtone for calls, or the default notification sound otherwise.
        int resource = context.getResources().getIdentifier(toneName, "raw", context.getPackageName());
        Uri sound = resource == 0
                ? RingtoneManager.getDefaultUri(call ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + toneName);
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(call ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION)
            .build();
        channel.setSound(sound, attributes);
        if (!call) channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
        return id;
    }
    /**
     * Before API 26, sound is set on each notification rather than on a channel. Calls get the
     * default ringtone with ringtone usage plus the default vibration, and other events get the
     * default sound and vibration.
     */
    private static void configureLegacySound(Notification.Builder builder, boolean call) {
        if (Build.VERSION.SDK_INT >= 26) return;
        if (call) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }
    }

    /**
     * Merges the stored ledger with the in-memory one and loads the result into the ledger. If
     * memory was empty, the merge stays in memory only and restored becomes true. Otherwise the
     * merged snapshot is written back, and restored becomes true only when commit succeeds, so a
     * failed write is retried on the next call.
     */
    private static void restoreLedger(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("talrerix-push-events", Context.MODE_PRIVATE);
        if (restored) return;
        Map<String, Long> stored = new HashMap<>();
        try {
            JSONObject object = new JSONObject(prefs.getString("ledger", "{}"));
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                stored.put(key, object.getLong(key));
            }
        } catch (JSONException ignored) {
            // A partly read object is dropped whole rather than half merged.
            stored.clear();
        }
        Map<String, Long> current = ledger.snapshot(System.currentTimeMillis());
        // Сохраняем самое позднее известное состояние по каждой notification key.
        for (Map.Entry<String, Long> entry : current.entrySet()) {
            Long storedValue = stored.get(entry.getKey());
            // Keeps the larger timestamp per key. For example, stored {"a":5} and current
            // {"a":7,"b":3} merge to {"a":7,"b":3}.
            if (storedValue == null || storedValue < entry.getValue()) stored.put(entry.getKey(), entry.getValue());
        }
        ledger.restore(stored, System.currentTimeMillis());
        restored = current.isEmpty();
        if (!restored) {
            try {
                restored = prefs.edit().putString("ledger",
                    new JSONObject(ledger.snapshot(System.currentTimeMillis())).toString()).commit();
            } catch (RuntimeException ignored) {
            }
        }
    }
    /**
     * Builds the answer or reject intent for IncomingCallActivity. The data URI carries the id,
     * nonce and action, and the request code is 11 for answer and 12 for reject, so the two
     * PendingIntents stay distinct. FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent
     * with the same data and code.
     */
    private static PendingIntent action(Context context, IncomingEventPolicy.Event event, String nonce, String action) {
        Intent intent = new Intent(context, IncomingCallActivity.class)
            .setData(Uri.parse("talrerix-incoming://call/" + event.id + "/" + nonce + "/" + action))
            .putExtra("call_id", event.id).putExtra("invite_nonce", nonce).putExtra("notification_action", action)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = "answer".equals(action) ? 11 : 12;
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Records the latest result and its time with apply, which writes asynchronously. Runtime
     * failures are swallowed, so diagnostics never break delivery.
     */
    static void diagnostic(Context context, String result, IncomingEventPolicy.Event event) {
        try {
            context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                .edit().putString("result", result).putLong("resultAt", System.currentTimeMillis()).apply();
            // Отдельный снимок последнего приглашения не затирается новыми сообщениями.
            if (event != null && "call_invite".equals(event.type)) {
                context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("callInviteResult", result)
                    .putLong("callInviteResultAt", System.currentTimeMillis())
                    .apply();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Handles call_end and call_missed. It records the terminal event in the ledger, persists it,
     * ends the call in IncomingCallActions, and cancels both the ringing and the check
     * notification for the id.
     */
    private static synchronized void terminalCall(Context context, IncomingEventPolicy.Event event) {
        try {
            restoreLedger(context);
        } catch (RuntimeException ignored) {
        }
        ledger.recordTerminal(event, System.currentTimeMillis());
        try {
            context.getSharedPreferences("talrerix-push-events", Context.MODE_PRIVATE).edit()
                .putString("ledger", new JSONObject(ledger.snapshot(System.currentTimeMillis())).toString())
                .commit();
        } catch (RuntimeException ignored) {
        }
        try {
            IncomingCallActions.end(context, event.id);
        } catch (RuntimeException ignored) {
        }
        NotificationManager manager = null;
        try {
            manager = context.getSystemService(NotificationManager.class);
        } catch (RuntimeException ignored) {
        }
        if (manager == null) return;
        try {
            manager.cancel("call:" + event.id, 1);
        } catch (RuntimeException ignored) {
        }
        try {
            manager.cancel("call-check:" + event.id, 1);
        } catch (RuntimeException ignored) {
        }
    }
    /**
     * Treats the event as delivered by FCM.
     */
    public static synchronized void receive(Context context, IncomingEventPolicy.Event event) {
        receive(context, event, PushRefreshState.Provider.FCM);
    }

    /**
     * Posts the "call-check:" notification for an invite the server could not confirm, once per
     * invite. A tap opens the app's calls screen; posting the ringing call later replaces it.
     */
    public static synchronized void check(Context context, IncomingEventPolicy.Event event) {
        // Unlike silenceCall, failures from restoring the ledger propagate to the caller here.
        restoreLedger(context);
        long now = System.currentTimeMillis();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !ledger.canDisplayCheck(event, now)) {
            diagnostic(context, "call-check-duplicate-or-unavailable", event);
            return;
        }
        Intent launchIntent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(DemoEndpoint.APP + "#calls"))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channel = ensureChannel(context, event.section, true);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification_talrerix)
            .setContentTitle(event.caller)
            .setContentText("Входящий звонок: откройте TALRERIX")
            .setContentIntent(PendingIntent.getActivity(context, 3, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_HIGH);
        // On API 26 and later, the check notice is removed when the event's remaining lifetime
        // runs out.
        if (Build.VERSION.SDK_INT >= 26) builder.setTimeoutAfter(IncomingEventPolicy.remainingLifetime(event, now));
        try {
            manager.notify("call-check:" + event.id, 1, builder.build());
            // The check is recorded only after notify succeeds, so a SecurityException leaves the
            // invite eligible for another check.
            ledger.recordCheck(event, now);
            context.getSharedPreferences("talrerix-push-events", Context.MODE_PRIVATE).edit()
                .putString("ledger", new JSONObject(ledger.snapshot(now)).toString()).commit();
            diagnostic(context, "call-check-notification-requested", event);
        } catch (SecurityException denied) {
            diagnostic(context, "notification-security-denied", event);
        }
    }

    /**
     * Terminal events first update the ledger and clear the call notifications. call_end stops
     * there, while call_missed goes on to show a missed-call notice. Next the method picks the tag
     * and checks, in order, the service, the ledger, the permission, app-level enabling and the
     * channel. It then builds and posts the notification, and only after that records it in the
     * ledger. Each early exit writes a diagnostic naming the reason.
     */
    public static synchronized void receive(Context context, IncomingEventPolicy.Event event, PushRefreshState.Provider provider) {
        if (event == null) return;
        if ("call_end".equals(event.type) || "call_missed".equals(event.type)) {
            terminalCall(context, event);
            if ("call_end".equals(event.type)) return;
        }
        SharedPreferences prefs = context.getSharedPreferences("talrerix-push-events", Context.MODE_PRIVATE);
        restoreLedger(context);
        // Invites use the "call:" tag that the cancel calls target. Missed calls get "missed:", so
        // clearing a ringing call never removes them. Other events use IncomingEventPolicy's key.
        String key = "call_invite".equals(event.type) || "call_end".equals(event.type)
            ? "call:" + event.id
            : ("call_missed".equals(event.type) ? "missed:" + event.id : IncomingEventPolicy.notificationKey(event));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            diagnostic(context, "notification-service-unavailable", event);
            return;
        }
        if (!ledger.canDisplay(event, System.currentTimeMillis())) {
            diagnostic(context, "duplicate-or-expired", event);
            return;
        }
        // POST_NOTIFICATIONS is a runtime permission from API 33. Below that level it is not
        // checked.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            diagnostic(context, "notification-permission-denied", event);
            return;
        }
        if (!manager.areNotificationsEnabled()) {
            diagnostic(context, "notifications-disabled", event);
            return;
        }
        boolean call = "call_invite".equals(event.type);
        boolean missedCall = "call_missed".equals(event.type);
        boolean groupReminder = "group_access_reminder".equals(event.type);
        String channel = ensureChannel(context, event.section, call);
        if (channel == null) {
            diagnostic(context, "channel-unavailable", event);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channelState = manager.getNotificationChannel(channel);
            // IMPORTANCE_NONE means the user turned the channel off. Anything posted there would
            // not appear, so the reason is recorded instead.
            if (channelState != null && channelState.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                diagnostic(context, "channel-disabled", event);
                return;
            }
        }
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_VIEW);
        // Fragment выбирает раздел, диалог или страницу группы, которые откроет приложение.
        launchIntent.setData(Uri.parse(DemoEndpoint.APP + "#" + (call
            ? "calls"
            : (event.reminderTarget != null
                ? event.reminderTarget.fragment()
                : (event.messageTarget != null ? event.messageTarget.fragment() : "chats")))));
        // Calls clear the activities above MainActivity. Other events bring an existing instance
        // to the front without clearing anything.
        launchIntent.addFlags((call ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String inviteNonce = null;
        if (call) {
            // A null nonce ends handling here without a diagnostic. With a nonce, the tap target
            // becomes IncomingCallActivity, with the id and nonce in its URI.
            inviteNonce = IncomingCallActions.issue(context, event, provider);
            if (inviteNonce == null) return;
            launchIntent = new Intent(context, IncomingCallActivity.class)
                .setData(Uri.parse("talrerix-incoming://call/" + event.id + "/" + inviteNonce))
                .putExtra("call_id", event.id).putExtra("invite_nonce", inviteNonce);
        }
        // Request code 1 for calls and 2 for other events keeps these apart from the check intent
        // (3) and the answer and reject actions (11 and 12).
        PendingIntent pending = PendingIntent.getActivity(context, call ? 1 : 2, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
            : new Notification.Builder(context);
        builder.setSmallIcon(missedCall
                ? android.R.drawable.sym_call_missed
                : R.drawable.ic_notification_talrerix)
            .setContentTitle(call || missedCall ? event.caller : "TALRERIX")
            .setContentText(call
                ? ("video".equals(event.mode) ? "Входящий видеозвонок" : "Входящий аудиозвонок")
                : (missedCall
                    ? ("video".equals(event.mode) ? "Пропущенный видеозвонок" : "Пропущенный аудиозвонок")
                    : (groupReminder ? "Срок доступа к группе скоро закончится" : "Новое сообщение")))
            .setContentIntent(pending).setAutoCancel(true)
            .setCategory(missedCall
                ? Notification.CATEGORY_MISSED_CALL
                : (call ? Notification.CATEGORY_CALL : (groupReminder ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_MESSAGE)))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(groupReminder ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH);
        if (!call) {
            builder.setNumber(1);
            AudioManager audio = context.getSystemService(AudioManager.class);
            // While the audio mode is not normal, such as during a phone or voice call, messages
            // join a group that uses GROUP_ALERT_SUMMARY. Child notifications of such a group make
            // no sound or vibration.
            if (Build.VERSION.SDK_INT >= 26 && audio != null
                    && audio.getMode() != AudioManager.MODE_NORMAL) {
                builder.setGroup("talrerix-silent-during-call")
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        }
        if (call) {
            PendingIntent answer = action(context, event, inviteNonce, "answer");
            PendingIntent reject = action(context, event, inviteNonce, "reject");
            // From API 31, CallStyle supplies the caller as a Person and the decline and answer
            // buttons. Older versions get two plain actions, with reject first.
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setStyle(Notification.CallStyle
                    .forIncomingCall(new Person.Builder().setName(event.caller).setImportant(true).build(),
                        reject, answer).setIsVideo("video".equals(event.mode)));
            } else {
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", reject)
                    .addAction(android.R.drawable.ic_menu_call, "Ответить", answer);
            }
            // Ongoing and not auto-cancelled, so a tap or a swipe does not dismiss the ringing
            // call.
            builder.setOngoing(true).setAutoCancel(false);
        }
        long remaining = IncomingEventPolicy.remainingLifetime(event, System.currentTimeMillis());
        // Просроченное событие не показывается.
        if (remaining <= 0) {
            // An expired invite still ends the call whose nonce was just issued.
            if (call) IncomingCallActions.end(context, event.id);
            diagnostic(context, "duplicate-or-expired", event);
            return;
        }
        boolean fullScreenAllowed = true;
        // From API 34 the full-screen intent needs a grant the user can withdraw. Without it, the
        // call is posted without a full-screen intent.
        if (Build.VERSION.SDK_INT >= 34) {
            fullScreenAllowed = manager.canUseFullScreenIntent();
        }
        NotificationChannel channelSnapshot = Build.VERSION.SDK_INT >= 26
            ? manager.getNotificationChannel(channel)
            : null;
        // Stores the full-screen grant and the channel importance (-1 below API 26) for this
        // invite. IncomingPushReceiver clears both keys when a new invite arrives.
        if (call) {
            try {
                context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("callInviteFullScreenAllowed", fullScreenAllowed)
                    .putInt("callInviteChannelImportance",
                        channelSnapshot == null ? -1 : channelSnapshot.getImportance())
                    .apply();
            } catch (RuntimeException ignored) {
            }
        }
        // The same pending intent serves as both the tap target and the full-screen target.
        if (call && fullScreenAllowed) builder.setFullScreenIntent(pending, true);
        if ((call || groupReminder) && Build.VERSION.SDK_INT >= 26) {
            // Уведомление снимается, когда истекает срок жизни события.
            builder.setTimeoutAfter(remaining);
        }
        if (Build.VERSION.SDK_INT < 26) configureLegacySound(builder, call);
        try {
            Notification notification = builder.build();
            if (call && Build.VERSION.SDK_INT >= 26) {
                // Звук вызова повторяется, пока уведомление не снято.
                notification.flags |= Notification.FLAG_INSISTENT;
            }
            // The same tag and id 1 replace any earlier notification with this key. Posting the
            // ringing call then removes that call's check notice.
            manager.notify(key, 1, notification);
            if (call) manager.cancel("call-check:" + event.id, 1);
            diagnostic(context, call
                ? "call-notification-requested"
                : (missedCall
                    ? "missed-call-notification-requested"
                    : (groupReminder ? "group-reminder-notification-requested" : "message-notification-requested")), event);
            // shouldDisplay is called only after notify succeeds, so the event is recorded as
            // shown before the ledger is committed.
            ledger.shouldDisplay(event, System.currentTimeMillis());
            prefs.edit().putString("ledger", new JSONObject(ledger.snapshot(System.currentTimeMillis())).toString()).commit();
        } catch (SecurityException denied) {
            diagnostic(context, "notification-security-denied", event);
        }
    }
}
