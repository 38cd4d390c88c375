/*
 * A plain stand-in for the reserve push provider's SDK, which no registry serves. It hands out one
 * device token, announced to the app as new when first made, and delivers to the app the messages
 * that a test or the start command gives it, as the provider's service would.
 */
package reservepush;

import java.util.Map;
import java.util.UUID;

public final class ReservePushClient {
    public interface Listener {
        void onNewToken(String token);

        void onMessageReceived(Map<String, String> data);
    }

    private static Listener listener;
    private static String token;

    private ReservePushClient() {}

    public static synchronized void init(Listener value) {
        listener = value;
    }

    /** The device's token; the first call makes it and tells the listener. */
    public static String token() {
        Listener told;
        String made;
        synchronized (ReservePushClient.class) {
            if (token != null) return token;
            token = "reserve-" + UUID.randomUUID();
            made = token;
            told = listener;
        }
        if (told != null) told.onNewToken(made);
        return made;
    }

    /** A message from the provider's service. */
    public static void deliver(Map<String, String> data) {
        Listener told;
        synchronized (ReservePushClient.class) {
            told = listener;
        }
        if (told != null) told.onMessageReceived(data);
    }
}
