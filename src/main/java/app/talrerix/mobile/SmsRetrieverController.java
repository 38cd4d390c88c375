/*
 * Drives the Play services SMS Retriever for one attempt at a time and reports progress to the
 * emit consumer as JSON strings. start opens a session, registers a broadcast receiver and a TTL
 * timer, and asks the retriever client to listen; the receiver passes message text to
 * SmsCodeSession.consume. Each callback captures a ticket and acts only while it equals
 * generation, which close increments, so work from an earlier start or after finish does nothing.
 * The trusted check gates starting, receiving and emitting.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class SmsRetrieverController implements AutoCloseable {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SmsCodeSession session;
    private final BooleanSupplier trusted;
    private final Consumer<String> emit;
    private BroadcastReceiver receiver;
    private Runnable timeout;
    private long generation;

    SmsRetrieverController(Activity activity, String appHash, BooleanSupplier trusted, Consumer<String> emit) {
        this.activity = activity;
        this.session = new SmsCodeSession(appHash);
        this.trusted = trusted;
        this.emit = emit;
    }

    boolean start(String attempt) {
        if (!trusted.getAsBoolean()) return false;
        // Tearing down any previous run first means a new attempt replaces the old one instead of
        // running alongside it.
        close();
        if (!session.begin(attempt, SystemClock.elapsedRealtime())) return false;
        final long ticket = ++generation;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (ticket != generation || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())
                        || !trusted.getAsBoolean()) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                Object object = extras.get(SmsRetriever.EXTRA_STATUS);
                if (!(object instanceof Status)) return;
                Status status = (Status) object;
                // A TIMEOUT status ends the attempt the same way as the local timer; other
                // non-success statuses are ignored and leave the timer running.
                if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) { finish(attempt, "timeout", null); return; }
                if (status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
                String[] accepted = session.consume(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE), SystemClock.elapsedRealtime());
                if (accepted != null) finish(accepted[0], "code", accepted[1]);
            }
        };
        try {
            IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            // SEND_PERMISSION limits senders to holders of the retriever permission; from API 33
            // the receiver must be flagged exported because the broadcast comes from outside this
            // app.
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(
                    receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
            else activity.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null);
            timeout = () -> { if (ticket == generation) finish(attempt, "timeout", null); };
            handler.postDelayed(timeout, SmsCodeSession.TTL);
            // The success listener reports listening only while the session still holds this
            // attempt and it has not expired; a failure ends the run as unavailable.
            SmsRetriever.getClient(activity).startSmsRetriever()
                    .addOnSuccessListener(ignored -> { if (ticket == generation && session.current(attempt, SystemClock.elapsedRealtime())) publish(attempt, "listening", null); })
                    .addOnFailureListener(ignored -> { if (ticket == generation) finish(attempt, "unavailable", null); });
            return true;
        } catch (RuntimeException ignored) {
            finish(attempt, "unavailable", null);
            return false;
        }
    }

    boolean cancel(String attempt) {
        if (!session.cancel(attempt)) return false;
        close();
        return true;
    }

    /**
     * Emits an object such as {"attempt":"<id>","state":"code","code":"1234"}; the code field is
     * present only for an accepted message.
     */
    private void publish(String attempt, String state, String code) {
        if (!trusted.getAsBoolean()) return;
        try {
            JSONObject payload = new JSONObject().put("attempt", attempt).put("state", state);
            if (code != null) payload.put("code", code);
            emit.accept(payload.toString());
        } catch (JSONException ignored) {}
    }

    /**
     * Closing before publishing increments generation, so no callback of this run can report a
     * second state after this one.
     */
    private void finish(String attempt, String state, String code) { close(); publish(attempt, state, code); }

    @Override public void close() {
        generation++;
        session.close();
        if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored so close can be called repeatedly.
        if (receiver != null) { try { activity.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {} receiver = null; }
    }
}
