/*
 * Robolectric tests of in-app updates against DemoServer. Before each test, the installed app is
 * given the release certificate and may request installs, and build 344 is announced. The tests
 * cover the offer on launch and a manual check, including one under maintenance; a download that
 * verifies; and prepared packages that must fail. The last test follows an install session through
 * confirmation and success to the completed build shown after resume. installerReports sends the
 * result broadcast in place of the installer.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import app.talrerix.server.DemoServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's published code can change during a test, which is why each test starts with
     * publish(344).
     */
    private final DemoServer server = Host.server();
    /**
     * No default applies here, unlike DemoServer.start, so without the property new File throws
     * NullPointerException.
     */
    private final File files = new File(System.getProperty("talrerix.server.dir"));

    /** The host's part: Android reports the installed app as signed with the release key. */
    @Before
    public void installedAppHasTheReleaseSigner() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(files, "release.p12"))) {
            keys.load(input, "talrerix".toCharArray());
        }
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = new SigningInfo();
        // The signature is the encoded release certificate, so the app sees its own signer as the
        // release key.
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature(keys.getCertificate("release").getEncoded())});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        server.publish(344);
    }

    private static AlertDialog awaitDialog(String title) {
        // The latest dialog must be showing and carry exactly this title; contentEquals is used
        // because getTitle gives a CharSequence.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The host's part: Android's installer adds the session and its status to the result intent;
     * Robolectric's sends the intent without them.
     */
    private void installerReports(int session, int status, Intent confirmation) {
        // An explicit intent to AppUpdateReceiver, with the session, status and optional
        // confirmation intent added as extras.
        app.sendBroadcast(new Intent(app, AppUpdateReceiver.class).setAction("app.talrerix.mobile.UPDATE_RESULT")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, confirmation));
    }

    private static String sha(String file) throws Exception {
        // The expected hash comes from the app's own hash function, applied to the file the server
        // serves.
        return VerifiedAppUpdate.hash(new File(System.getProperty("talrerix.server.dir"), file));
    }

    @Test
    public void resumeOffersANewerBuildAndAPersonalCheckTellsTheUser() {
        MainActivity activity = Host.launch();
        awaitDialog("Доступно обновление TALRERIX 3.0");
        // Once 343 is announced, a manual check no longer offers an update and shows a dialog
        // titled with the name and version only.
        server.publish(343);
        Host.page(activity).updateCheck();
        assertTrue(shadowOf(awaitDialog("TALRERIX 3.0")).getMessage().toString().startsWith("Установлена актуальная сборка"));
        // Under maintenance every server answer is 503, so the check fails; the finally block
        // turns it off again for later tests.
        server.maintenance(true);
        try {
            Host.page(activity).updateCheck();
            awaitDialog("Не удалось проверить обновление");
        } finally {
            server.maintenance(false);
        }
    }

    @Test
    public void downloadFromTheDialogIsVerifiedAndBadPackagesLeaveNothing() throws Exception {
        MainActivity activity = Host.launch();
        // The positive button of the offer starts the download.
        awaitDialog("Доступно обновление TALRERIX 3.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.awaitEvent(activity, "{phase:'verified'}");
        JSONObject status = new JSONObject(Host.page(activity).updateStatus());
        assertTrue(status.getBoolean("ready"));
        assertEquals(sha("talrerix-3.0-344.apk"), status.getString("sha256"));
        awaitDialog("Обновление проверено");

        File updates = new File(app.getCacheDir(), "app-updates");
        assertTrue(Host.page(activity).updatePrepare("/talrerix-other-1.apk", sha("talrerix-other-1.apk")));
        Host.awaitEvent(activity, "{phase:'failed'}");
        // The right package paired with a hash that is not its own must also fail.
        assertTrue(Host.page(activity).updatePrepare("/talrerix-3.0-344.apk", "0".repeat(64)));
        // Splitting on the failed phase gives more than two pieces only after two failures; for
        // example, two occurrences give three pieces.
        Host.await(() -> Host.events(activity).split("phase:'failed'").length > 2);
        // Only the verified release is left in the folder; neither failed package leaves a file.
        assertEquals(1, updates.list().length);
    }

    @Test
    public void preparedPackageIsInstalledAndTheResultReported() throws Exception {
        // The controller is kept so that the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        String sha = sha("talrerix-3.0-344.apk");
        assertTrue(Host.page(activity).updatePrepare("/talrerix-3.0-344.apk", sha));
        Host.awaitEvent(activity, "{phase:'verified'}");
        assertTrue(Host.page(activity).updateInstallPrepared("/talrerix-3.0-344.apk", sha));
        Host.awaitEvent(activity, "{phase:'installing'}");
        // The prepared install records its session id in these preferences; -1 means none was
        // stored.
        int session = app.getSharedPreferences("talrerix-app-update", 0).getInt("session-id", -1);
        assertNotNull(app.getPackageManager().getPackageInstaller().getSessionInfo(session));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerReports(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // With pending user action, the app starts the confirmation intent carried in the
        // broadcast.
        Host.await(() -> confirm.equals(shadowOf(activity).peekNextStartedActivity()));
        assertEquals("confirmation-required", new JSONObject(Host.page(activity).updateStatus()).getString("result"));

        installerReports(session, PackageInstaller.STATUS_SUCCESS, null);
        Host.await(() -> Host.page(activity).updateStatus().contains("\"result\":\"success\""));
        // Android replaced the app: the installed build is now the release.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(344);
        // Resuming lets the app see the new version code and report the completed update.
        controller.pause().resume();
        Host.awaitEvent(activity, "{phase:'updated'}");
        assertEquals(344, new JSONObject(Host.page(activity).updateStatus()).getLong("completedCode"));
        Host.page(activity).acknowledgeUpdate(344);
        // Acknowledging the completed code removes it from the status.
        assertFalse(new JSONObject(Host.page(activity).updateStatus()).has("completedCode"));
    }
}
