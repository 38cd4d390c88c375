/*
 * Derives notification channel IDs, tone resource names and channel titles from a section value.
 * Each method first normalizes the value through section, so null or any unrecognized string falls
 * back to the chats section.
 */
package app.talrerix.mobile;

public final class NotificationSectionPolicy {
  private NotificationSectionPolicy() {}

  /**
   * Only three exact, case-sensitive values pass through unchanged; for example "Market" or null
   * returns "chats".
   */
  public static String section(String value) {
    if ("dating".equals(value) || "market".equals(value) || "beauty".equals(value)) {
      return value;
    }
    return "chats";
  }

  public static String channel(String value, boolean call) {
    String section = section(value);
    // Chats channels omit the section name. For example, ("market", true) gives
    // "talrerix-market-calls-v1" and (null, false) gives "talrerix-messages-v1".
    if ("chats".equals(section)) {
      return call ? "talrerix-calls-v1" : "talrerix-messages-v1";
    }
    return "talrerix-" + section + (call ? "-calls-v1" : "-messages-v1");
  }

  /**
   * Unlike channel, the chats section keeps its name here, so (null, false) gives
   * "talrerix_chats_message".
   */
  public static String toneResource(String value, boolean call) {
    return "talrerix_" + section(value) + (call ? "_call" : "_message");
  }

  public static String title(String value, boolean call) {
    String section = section(value);
    String sectionTitle =
        "dating".equals(section) ? "Знакомства" :
        "market".equals(section) ? "Купи-продай" :
        "beauty".equals(section) ? "Beauty" : "Чаты";
    return sectionTitle + " · " + (call ? "Входящие звонки" : "Сообщения");
  }
}
