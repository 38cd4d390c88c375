/*
 * Connects Firebase Cloud Messaging to the app. Each incoming message's data and both priorities
 * go to IncomingPushReceiver tagged as FCM, and each new token is saved under pending-token in
 * private preferences before PushRefreshRuntime is told about it.
 */
package app.talrerix.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Forwards FCM messages and token changes to the app's push handling.
 */
public final class TalrerixMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        IncomingPushReceiver.receive(
            this,
            message.getData(),
            PushRefreshState.Provider.FCM,
            message.getPriority(),
            message.getOriginalPriority()
        );
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("talrerix-push", MODE_PRIVATE)
            .edit()
            .putString("pending-token", token)
            .apply();
        PushRefreshRuntime.tokenChanged(this, token);
    }
}
