/*
 * Turns push-notification data into a chats or dating target and round-trips that target through a
 * URL fragment string. inspect checks the raw data map and builds the target, fragment serialises
 * it, and parseFragment reads it back under the same character limits. Both entry points reject
 * group scope outside the chats route.
 */
package app.talrerix.mobile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and constructs the only supported Chats/Dating notification targets. */
public final class MessageNotificationTarget {
  /**
   * Group 1 is the route, 2 the owner, 3 the chat and 4 the optional group suffix; the anchors
   * require the whole string to match, so extra or reordered parameters are rejected.
   */
  private static final Pattern FRAGMENT = Pattern.compile(
    "^(chats|dating)\\?notification_owner=([A-Za-z0-9_-]{1,100})"
      + "&notification_chat=([A-Za-z0-9_-]{1,200})(&notification_scope=group)?$");

  public final String route;
  public final String owner;
  public final String chat;
  public final String scope;

  private MessageNotificationTarget(String route, String owner, String chat, String scope) {
    this.route = route;
    this.owner = owner;
    this.chat = chat;
    this.scope = scope;
  }

  /** Returns a target only when all native notification fields are present and valid. */
  public static MessageNotificationTarget inspect(Map<String, String> data) {
    if (data == null) return null;
    String owner = data.get("message_owner");
    String chat = data.get("message_chat");
    String scope = data.get("message_scope");
    if (owner == null || !owner.matches("[A-Za-z0-9_-]{1,100}")
      || chat == null || !chat.matches("[A-Za-z0-9_-]{1,200}")) return null;
    // An absent scope is treated as chat, and any value other than chat or group rejects the data.
    if (scope != null && !scope.equals("chat") && !scope.equals("group")) return null;
    boolean group = "group".equals(scope);
    // A group target needs type message and a section that is absent or chats, so a group can
    // never be routed to dating.
    if (group && (!"message".equals(data.get("type"))
      || (data.get("notification_section") != null && !"chats".equals(data.get("notification_section"))))) return null;
    // Any section other than dating, including none, falls back to chats.
    String route = "dating".equals(data.get("notification_section")) ? "dating" : "chats";
    return new MessageNotificationTarget(route, owner, chat, group ? "group" : "chat");
  }

  /**
   * Example: chats, owner a1, chat c9 and group scope give
   * chats?notification_owner=a1&notification_chat=c9&notification_scope=group; chat scope omits
   * the suffix.
   */
  public String fragment() {
    return route + "?notification_owner=" + owner + "&notification_chat=" + chat
      + ("group".equals(scope) ? "&notification_scope=group" : "");
  }

  public static MessageNotificationTarget parseFragment(String fragment) {
    if (fragment == null) return null;
    Matcher match = FRAGMENT.matcher(fragment);
    if (!match.matches()) return null;
    // Applies the same rule as inspect: the group suffix is accepted only on the chats route.
    if (match.group(4) != null && !"chats".equals(match.group(1))) return null;
    return new MessageNotificationTarget(match.group(1), match.group(2), match.group(3),
      match.group(4) != null ? "group" : "chat");
  }
}
