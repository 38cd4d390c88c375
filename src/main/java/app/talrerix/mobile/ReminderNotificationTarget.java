/*
 * Accepts push data as a reminder target only when it is a group access reminder with well-formed
 * owner and group ids, and builds the in-app chats route for it.
 */
package app.talrerix.mobile;

import java.util.Map;

public final class ReminderNotificationTarget {
    public final String owner;
    public final String group;

    private ReminderNotificationTarget(String owner, String group) {
        this.owner = owner;
        this.group = group;
    }

    public static ReminderNotificationTarget inspect(Map<String, String> data) {
        if (data == null || !"group_access_reminder".equals(data.get("type"))) return null;
        String owner = data.get("reminder_owner");
        String group = data.get("reminder_group");
        String notificationOwner = data.get("notification_owner");
        // notification_owner may be absent, but if present it must equal reminder_owner. Any
        // message_scope, message_owner or message_chat key disqualifies the map.
        if (owner == null || !owner.matches("[A-Za-z0-9_-]{1,100}")
                || group == null || !group.matches("[A-Za-z0-9_-]{1,200}")
                || notificationOwner != null && !notificationOwner.equals(owner)
                || data.get("message_scope") != null
                || data.get("message_owner") != null
                || data.get("message_chat") != null) return null;
        String section = data.get("notification_section");
        // The section must be absent or exactly "chats".
        if (section != null && !"chats".equals(section)) return null;
        return new ReminderNotificationTarget(owner, group);
    }

    public String fragment() {
        // inspect limits both ids to letters, digits, underscore and hyphen, so they are joined
        // unescaped. Owner a1 and group g2 give
        // chats?notification_owner=a1&notification_chat=g2&notification_scope=group.
        return "chats?notification_owner=" + owner
                + "&notification_chat=" + group
                + "&notification_scope=group";
    }
}
