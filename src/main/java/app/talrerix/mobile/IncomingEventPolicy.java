/*
 * Turns push data into an Event after validating type, id, expiry, mode and targets, and derives
 * the key used to show each notification once. Messages, missed calls and access reminders may
 * live up to 24 hours, and every other type up to 120 seconds. inspect rejects data outside these
 * windows, and remainingLifetime reports zero for it. Group messages and access reminders key on a
 * SHA-256 hash of owner, chat or group, and id. Other events key on type and id.
 */
package app.talrerix.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

public final class IncomingEventPolicy {
  private IncomingEventPolicy() {}

  public static final class Event {
    public final String type;
    public final String id;
    public final String caller;
    public final String mode;
    public final long expires;
    public final String section;
    public final MessageNotificationTarget messageTarget;
    public final ReminderNotificationTarget reminderTarget;

    private Event(
        String type,
        String id,
        String caller,
        String mode,
        long expires,
        String section,
        MessageNotificationTarget messageTarget,
        ReminderNotificationTarget reminderTarget
    ) {
      this.type = type;
      this.id = id;
      this.caller = caller;
      this.mode = mode;
      this.expires = expires;
      // The section is normalised through NotificationSectionPolicy rather than stored as given.
      this.section = NotificationSectionPolicy.section(section);
      this.messageTarget = messageTarget;
      this.reminderTarget = reminderTarget;
    }
  }

  public static long remainingLifetime(Event event, long now) {
    if (event == null || event.expires <= now) return 0;
    long remaining = event.expires - now;
    long maxLifetime = "message".equals(event.type) ||
        "call_missed".equals(event.type) ||
        "group_access_reminder".equals(event.type)
            ? 86_400_000L
            : 120_000L;
    // For example, a call_invite expiring 150000 ms ahead exceeds 120000 and yields 0, while one
    // expiring 90000 ms ahead yields 90000.
    return remaining <= 0 ||
        remaining > maxLifetime
            ? 0
            : remaining;
  }

  public static String notificationKey(Event event) {
    if ("group_access_reminder".equals(event.type) && event.reminderTarget != null) {
      try {
        // Fields are joined with newlines before hashing. Each byte is masked with 255, so
        // negative values still print as two hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((
            event.reminderTarget.owner +
                "\n" +
                event.reminderTarget.group +
                "\n" +
                event.id
        ).getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) {
          key.append(String.format(
              Locale.ROOT,
              "%02x",
              value & 255
          ));
        }
        return "group_access_reminder:" + key;
      } catch (NoSuchAlgorithmException error) {
        // Every Java platform is required to support SHA-256, so this path is not expected to run.
        throw new IllegalStateException(error);
      }
    }
    if (!"message".equals(event.type) || event.messageTarget == null ||
        !"group".equals(event.messageTarget.scope)) {
      // Call types, direct messages and messages without a target use type:id, for example
      // call_invite:abc.
      return event.type +
          ":" +
          event.id;
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((
          event.messageTarget.owner +
              "\n" +
              event.messageTarget.chat +
              "\n" +
              event.id
      ).getBytes(StandardCharsets.UTF_8));
      StringBuilder key = new StringBuilder();
      for (byte value : digest) {
        key.append(String.format(
            Locale.ROOT,
            "%02x",
            value & 255
        ));
      }
      return "message_group:" + key;
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  public static Event inspect(Map<String, String> data, long now) {
    if (data == null) return null;
    String type = data.get("type");
    String id = data.get("event_id");
    String mode = data.get("mode");
    if (!"call_invite".equals(type) && !"call_end".equals(type) &&
        !"message".equals(type) && !"call_missed".equals(type) &&
        !"group_access_reminder".equals(type)) {
      return null;
    }
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) return null;
    long expires;
    try {
      // A missing or non-numeric expires makes parseLong throw, which rejects the data.
      expires = Long.parseLong(data.get("expires"));
    } catch (Exception error) {
      return null;
    }
    long maxLifetime = "message".equals(type) ||
        "call_missed".equals(type) ||
        "group_access_reminder".equals(type)
            ? 86_400_000L
            : 120_000L;
    // Invites and missed calls require an audio or video mode, while call_end and messages take
    // any mode.
    if (expires <= now || expires - now > maxLifetime ||
        (("call_invite".equals(type) || "call_missed".equals(type)) &&
            !"audio".equals(mode) && !"video".equals(mode))) {
      return null;
    }
    if ("call_missed".equals(type) &&
        MessageNotificationTarget.inspect(data) == null) return null;
    // A message_scope on any other type, or a scope whose target fails to parse, rejects the
    // event.
    if (data.get("message_scope") != null &&
        (!"message".equals(type) || MessageNotificationTarget.inspect(data) == null)) return null;
    ReminderNotificationTarget reminderTarget = ReminderNotificationTarget.inspect(data);
    if ("group_access_reminder".equals(type) && reminderTarget == null) return null;
    // Access reminders always use the fixed default name and ignore any caller field.
    String caller = "group_access_reminder".equals(type)
        ? "TALRERIX"
        : data.get("caller");
    if (caller == null) caller = "TALRERIX";
    // Control and format characters are removed. If nothing remains, "TALRERIX" is used.
    caller = caller.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
    if (caller.isEmpty()) caller = "TALRERIX";
    // Long names are cut at 100 code points rather than chars, so a surrogate pair is never split.
    caller = caller.codePointCount(0, caller.length()) > 100
        ? caller.substring(0, caller.offsetByCodePoints(0, 100))
        : caller;
    return new Event(
        type,
        id,
        caller,
        mode,
        expires,
        data.get("notification_section"),
        "message".equals(type) || "call_missed".equals(type)
            ? MessageNotificationTarget.inspect(data)
            : null,
        reminderTarget
    );
  }
}
