/*
 * Decides whether an incoming call push is dropped, deferred as a check, or confirmed against the
 * server's invite status. Validity is a lambda that reruns ProviderIncomingGate.inspect on each
 * call, so the probe rechecks it throughout the request. On the main looper no network is
 * attempted.
 */
package app.talrerix.mobile;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.Map;

import org.json.JSONObject;

public final class IncomingCallCurrentRuntime {
  private IncomingCallCurrentRuntime() {}

  public static IncomingCallCurrentPolicy.Decision check(
      Context context,
      Map<String, String> data,
      PushRefreshState.Provider provider,
      String id
  ) {
    IncomingCallCurrentPolicy.Current current = () -> {
      try {
        return ProviderIncomingGate.inspect(
            provider,
            data,
            PushRefreshRuntime.state(
                context,
                provider
            ),
            System.currentTimeMillis()
        ) != null;
      } catch (Exception ignored) {
        return false;
      }
    };
    if (!current.valid()) return IncomingCallCurrentPolicy.Decision.DROP;
    // A network read would block the main thread, so the decision is deferred as CHECK.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return IncomingCallCurrentPolicy.Decision.CHECK;
    }
    try {
      IncomingCallCurrentProbe probe = new IncomingCallCurrentProbe(
          id,
          data.get("notification_owner"),
          () -> CookieManager.getInstance().getCookie(
              DemoEndpoint.ORIGIN +
                  "/"
          ),
          current,
          body -> {
            // Fields of the wrong JSON type become null rather than failing the decode.
            JSONObject root = new JSONObject(body);
            Object ringing = root.opt("ringing");
            Object eventId = root.opt("id");
            return new IncomingCallCurrentPolicy.Reply(
                200,
                eventId instanceof String ? (String) eventId : null,
                ringing instanceof Boolean ? (Boolean) ringing : null
            );
          }
      );
      // The budget is given in nanoseconds on the nanoTime clock, four seconds in all.
      return IncomingCallCurrentPolicy.inspect(
          id,
          current,
          new IncomingCallCurrentBoundedProbe(
              probe,
              3000
          ),
          () -> System.nanoTime(),
          4_000_000_000L
      );
    } catch (Exception closed) {
      // Any failure, including a missing session cookie in the probe constructor, falls back to
      // CHECK while the event still passes the gate, and to DROP otherwise.
      return current.valid()
          ? IncomingCallCurrentPolicy.Decision.CHECK
          : IncomingCallCurrentPolicy.Decision.DROP;
    }
  }
}
