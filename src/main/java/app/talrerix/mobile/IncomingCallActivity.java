/*
 * Shows a full-screen incoming call over the lock screen for one invite id and nonce. The user can
 * answer or reject with buttons or with a notification action passed in the intent, and can
 * silence ringing with the volume keys. Almost every step re-checks IncomingCallActions.valid, and
 * a polling runnable finishes the activity once the invite stops being valid. Rejecting goes
 * through NativeCallReject and restores the buttons if the reject is not confirmed. Answering
 * first obtains microphone permission, and camera permission for video, then creates and shows a
 * LockedCallBinding. While that binding exists, the activity relays foreground changes and camera
 * requests to it and closes it on destroy.
 */
package app.talrerix.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class IncomingCallActivity extends Activity implements LockedCallMediaHost.VideoPermission {
    private static final int CALL_PERMISSIONS = 904;
    private static final int VIDEO_PERMISSION = 905;
    private String id;
    private String nonce;
    private LockedCallBinding binding;
    private LinearLayout incomingRoot;
    private TextView title;
    private Button answerButton;
    private Button rejectButton;
    /**
     * Set while a reject or answer is under way and kept while a call is bound. It blocks further
     * choices and switching to another invite.
     */
    private boolean busy;
    /**
     * Tracks resumed state; camera requests are refused while it is false.
     */
    private boolean videoForeground;
    /**
     * At most one outstanding camera request. It is completed by the permission result, a 15
     * second timeout or onDestroy.
     */
    private CompletableFuture<Boolean> videoPermission;
    /**
     * Volume keys whose down press was consumed for silencing, so that the matching up press is
     * consumed too.
     */
    private final Set<Integer> silencedVolumeKeys = new HashSet<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Polls every 500 ms before a call is bound and finishes once the invite expires or is
     * revoked. It stops reposting itself as soon as a binding exists.
     */
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            if (binding != null) return;
            if (!IncomingCallActions.valid(IncomingCallActivity.this, id, nonce)) finish();
            else timer.postDelayed(this, 500);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys silence ringing only while the invite is still waiting for a choice.
        // Otherwise they keep the ring-volume behaviour set in onCreate.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && binding == null && !busy && IncomingCallActions.valid(this, id, nonce)) {
            IncomingNotifications.silenceCall(this, id);
            silencedVolumeKeys.add(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (silencedVolumeKeys.remove(keyCode)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setVolumeControlStream(AudioManager.STREAM_RING);
        // A return-to-call intent is handled only by an existing instance in onNewIntent. A fresh
        // instance has no bound call, so it closes.
        if ("app.talrerix.mobile.RETURN_CALL".equals(getIntent().getAction())) {
            finish();
            return;
        }
        id = getIntent().getStringExtra("call_id");
        nonce = getIntent().getStringExtra("invite_nonce");
        // Unknown, expired or mismatched invites never show any UI.
        if (!IncomingCallActions.valid(this, id, nonce)) {
            finish();
            return;
        }
        // API 27 added activity methods to show over the lock screen and wake the display; older
        // versions use the equivalent window flags.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        incomingRoot = new LinearLayout(this);
        LinearLayout root = incomingRoot;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setBackgroundColor(Color.rgb(17, 35, 33));
        title = new TextView(this);
        title.setText(IncomingCallActions.caller(this, id, nonce)
                + "\nВходящий звонок TALRERIX");
        title.setTextSize(28);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        answerButton = new Button(this);
        Button answer = answerButton;
        answer.setText("Ответить");
        answer.setTextSize(24);
        answer.setTextColor(Color.WHITE);
        answer.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(38, 122, 88)));
        LinearLayout.LayoutParams answerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(88));
        answerLayout.topMargin = dp(48);
        root.addView(answer, answerLayout);
        answer.setOnClickListener(ignored -> choose("answer"));

        rejectButton = new Button(this);
        Button reject = rejectButton;
        reject.setText("Отклонить");
        reject.setTextSize(18);
        reject.setTextColor(Color.WHITE);
        reject.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(189, 36, 59)));
        LinearLayout.LayoutParams rejectLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        rejectLayout.topMargin = dp(20);
        root.addView(reject, rejectLayout);
        reject.setOnClickListener(ignored -> choose("reject"));
        setContentView(root);
        SystemBarsLayout.install(this);
        // A notification button may have launched the activity with a choice already made.
        dispatchNotificationChoice(getIntent());
    }

    private void dispatchNotificationChoice(Intent intent) {
        String action = intent.getStringExtra("notification_action");
        if (!"answer".equals(action) && !"reject".equals(action)) return;
        // Removing the extra keeps the same choice from being replayed from this intent later.
        intent.removeExtra("notification_action");
        // Posted to the decor view so the choice runs after the content view is attached, not
        // inside onCreate.
        getWindow().getDecorView().post(() -> choose(action));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards the call id and return token to the bound call. With no binding the intent is
        // ignored.
        if ("app.talrerix.mobile.RETURN_CALL".equals(intent.getAction())) {
            LockedCallBinding active = binding;
            if (active != null) {
                active.canReturn(
                        intent.getStringExtra("call_id"),
                        intent.getStringExtra("return_token"));
            }
            return;
        }
        // Once a choice is under way, a new invite cannot replace the current one. Otherwise a
        // valid new invite takes over this screen and its title.
        if (busy) return;
        String nextId = intent.getStringExtra("call_id");
        String nextNonce = intent.getStringExtra("invite_nonce");
        if (!IncomingCallActions.valid(this, nextId, nextNonce)) return;
        id = nextId;
        nonce = nextNonce;
        setIntent(intent);
        TextView currentTitle = title;
        if (currentTitle != null) {
            currentTitle.setText(IncomingCallActions.caller(this, id, nonce)
                    + "\nВходящий звонок TALRERIX");
        }
        dispatchNotificationChoice(intent);
    }

    /**
     * Converts density-independent pixels to pixels; for example, 24 dp at density 2.0 gives 48
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void choose(String action) {
        // busy keeps a double tap or a notification action from starting a second attempt.
        // Validity is checked at the moment of choice.
        if (busy) return;
        if (!IncomingCallActions.valid(this, id, nonce)) {
            finish();
            return;
        }
        busy = true;
        if ("reject".equals(action)) {
            answerButton.setEnabled(false);
            rejectButton.setEnabled(false);
            title.setText("Отклоняем звонок…");
            // The buttons stay disabled until the reject outcome arrives. On success the screen
            // closes; otherwise the user can retry or answer.
            NativeCallReject.run(this, id, nonce, rejected -> {
                if (rejected) {
                    finish();
                    return;
                }
                busy = false;
                answerButton.setEnabled(true);
                rejectButton.setEnabled(true);
                title.setText(IncomingCallActions.caller(this, id, nonce)
                        + "\nОтклонение не подтверждено. Можно повторить.");
                Toast.makeText(
                        this,
                        "Отклонение не подтверждено. Проверьте связь и повторите.",
                        Toast.LENGTH_LONG).show();
            });
        } else startAnswer();
    }

    private void startAnswer() {
        // This method runs again from onRequestPermissionsResult after a grant, so the mode is
        // re-read each time.
        String mode = IncomingCallActions.mode(this, id, nonce);
        if (mode == null) {
            finish();
            return;
        }
        // Microphone is always required, camera only for video. If anything is missing, the
        // request is sent and this attempt ends, leaving busy set until the result comes back.
        ArrayList<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if ("video".equals(mode)
                && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!permissions.isEmpty()) {
            try {
                requestPermissions(permissions.toArray(new String[0]), CALL_PERMISSIONS);
            } catch (RuntimeException ignored) {
                busy = false;
                showFailure();
            }
            return;
        }
        try {
            binding = new LockedCallBinding(this, id, nonce, mode);
            // Expiry polling stops once the binding exists; showFailure restarts it if showing the
            // call fails.
            timer.removeCallbacks(expiry);
            binding.show();
        } catch (RuntimeException ignored) {
            // A binding that was built but failed in show is closed and dropped, so the activity
            // returns to the incoming state.
            if (binding != null) {
                binding.close();
                binding = null;
            }
            busy = false;
            showFailure();
        }
    }

    private void showFailure() {
        // Restores the answer/reject screen after a failed answer, unless the activity is closing
        // or the invite has lapsed, and then restarts expiry polling.
        if (isFinishing() || isDestroyed()) return;
        if (!IncomingCallActions.valid(this, id, nonce)) {
            finish();
            return;
        }
        busy = false;
        if (incomingRoot != null) {
            setContentView(incomingRoot);
            SystemBarsLayout.install(this);
        }
        answerButton.setEnabled(true);
        rejectButton.setEnabled(true);
        title.setText(IncomingCallActions.caller(this, id, nonce)
                + "\nНе удалось открыть разговор. Можно повторить или отклонить звонок.");
        timer.removeCallbacks(expiry);
        timer.post(expiry);
        Toast.makeText(this,
                "Не удалось открыть разговор. Проверьте разрешения микрофона, камеры и связь.",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public CompletableFuture<Boolean> requestVideoPermission() {
        // Must run on the main thread because it reads and writes activity fields without locking.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
        LockedCallBinding active = binding;
        // Refused when no call is bound, the activity is in the background or closing, or another
        // camera request is pending.
        if (active == null || !videoForeground || isFinishing() || isDestroyed()
                || videoPermission != null) {
            return CompletableFuture.completedFuture(false);
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return CompletableFuture.completedFuture(true);
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        videoPermission = result;
        timer.postDelayed(() -> {
            // The timeout completes only the request it was created for, so a late timer cannot
            // cancel a newer request.
            if (videoPermission == result) {
                videoPermission = null;
                result.complete(false);
            }
        }, 15_000);
        try {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, VIDEO_PERMISSION);
        } catch (RuntimeException ignored) {
            videoPermission = null;
            result.complete(false);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == VIDEO_PERMISSION) {
            CompletableFuture<Boolean> result = videoPermission;
            videoPermission = null;
            if (result != null) {
                // A camera grant counts only if the call is still bound, exactly one granted
                // result came back and the permission check agrees.
                result.complete(binding != null && !isFinishing() && !isDestroyed()
                        && grants.length == 1
                        && grants[0] == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
            }
            return;
        }
        if (requestCode != CALL_PERMISSIONS || isFinishing() || isDestroyed()) return;
        // An empty grants array, as when the request is interrupted, counts as denied.
        boolean granted = grants.length > 0;
        for (int result : grants) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (!granted) {
            busy = false;
            showFailure();
            return;
        }
        // A permission dialog can outlast the invite, so validity is checked again before retrying
        // the answer.
        if (!IncomingCallActions.valid(this, id, nonce)) {
            finish();
            return;
        }
        startAnswer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a bound call, foreground state is passed to it; without one, expiry polling
        // resumes.
        videoForeground = true;
        LockedCallBinding active = binding;
        if (active != null) {
            active.foreground(true);
        } else timer.post(expiry);
    }

    @Override
    protected void onPause() {
        videoForeground = false;
        timer.removeCallbacks(expiry);
        LockedCallBinding active = binding;
        if (active != null) active.foreground(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // During a call, Back moves the task behind other apps instead of finishing, which would
        // close the binding in onDestroy.
        if (binding != null) moveTaskToBack(true);
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A pending camera request is resolved as denied so nothing waits on it. All timers,
        // including its timeout, are removed before the binding is closed.
        CompletableFuture<Boolean> permission = videoPermission;
        if (permission != null) {
            permission.complete(false);
            videoPermission = null;
        }
        timer.removeCallbacksAndMessages(null);
        LockedCallBinding active = binding;
        if (active != null) {
            active.close();
            binding = null;
        }
        super.onDestroy();
    }

}
