package app.talrerix.mobile;

import android.content.Context;

import java.util.Map;

import reservepush.ReservePushClient;

/**
 * Joins the reserve push provider's client to the app, as TalrerixMessagingService does for FCM:
 * its tokens go to the RUSTORE refresh state and its messages to the incoming push path.
 */
final class ReservePushAdapter implements ReservePushAccess.Adapter, ReservePushClient.Listener {
    private final Context context;

    ReservePushAdapter(Context context) {
        this.context = context.getApplicationContext();
        ReservePushClient.init(this);
    }

    @Override
    public boolean configured() {
        return true;
    }

    @Override
    public void requestToken(ReservePushAccess.Result result) {
        result.complete(ReservePushClient.token(), null);
    }

    @Override
    public void onNewToken(String token) {
        PushRefreshRuntime.tokenChanged(context, token, PushRefreshState.Provider.RUSTORE);
    }

    @Override
    public void onMessageReceived(Map<String, String> data) {
        IncomingPushReceiver.receive(context, data, PushRefreshState.Provider.RUSTORE, 0, 0);
    }
}
