/*
 * Streams a file from the caller into a cache-backed NativeSaveSession, then copies it to a
 * location the user picks with the system create-document dialog. The caller calls begin, then
 * append for each Base64 chunk, then finish, all under the token begin returned. Finish launches
 * the picker. Its callback hands the copy to a single worker thread. Every outcome goes through
 * discard, which closes the session and posts a JSON status to the result consumer. Once a save
 * succeeds, openSaved can reopen that document from a stored receipt.
 */
package app.talrerix.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Transfers session data through an explicit user-selected document URI. */
public final class NativeDocumentSaver implements AutoCloseable {
    private final AppCompatActivity activity; private final BooleanSupplier trusted;
    private final Consumer<String> result; private final ExecutorService worker =
        Executors.newSingleThreadExecutor();
    /**
     * Receipts map a session token to the destination URI and MIME type after a successful copy;
     * openSaved and the canOpen flag depend on them.
     */
    private final SavedDocumentReceipts savedReceipts = new SavedDocumentReceipts(SystemClock::elapsedRealtime);
    private final ActivityResultLauncher<Intent> picker;
    /**
     * pickerPending and writing mark the picker and copy stages; while either is set, begin,
     * append and finish are refused. All state is guarded by this object's monitor.
     */
    private NativeSaveSession session; private boolean pickerPending, writing, closed;

    /**
     * The picker is registered here, so the saver must be built before the activity starts, as
     * AndroidX requires.
     */
    public NativeDocumentSaver(AppCompatActivity activity, BooleanSupplier trusted,
        Consumer<String> result) { this.activity = activity; this.trusted = trusted;
                this.result = result; picker = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), r -> {
                    NativeSaveSession activeSession; synchronized (this) {
                        // Clearing pickerPending first means a repeated or stale picker result is
                        // ignored.
                        if (!pickerPending) return; pickerPending = false; activeSession = session;
                        if (closed || activeSession == null || writing) return;
                    }
                    if (!trusted.getAsBoolean()) { discard(activeSession, "cancelled"); return; }
                    Uri destination = r.getData() == null ? null : r.getData().getData();
                    if (r.getResultCode() != android.app.Activity.RESULT_OK || destination == null) {
                        discard(activeSession, "cancelled"); return; }
                    // Only content URIs are accepted, since the copy opens the destination through
                    // the ContentResolver.
                    if (!"content".equals(destination.getScheme())) { discard(activeSession, "failed");
                        // The session is checked again because it may have been cancelled or
                        // closed while the lock was released.
                        return; } synchronized (this) { if (closed || session != activeSession)
                        return; writing = true; worker.execute(() -> copy(activeSession, destination)); }
                }); }

    /**
     * An empty string means refused: the caller is not trusted, the saver is closed, or a save is
     * already in progress.
     */
    public String begin(String name, String mime, long declaredSize) {
        if (!trusted.getAsBoolean()) return "";
        synchronized (this) { if (closed || session != null || pickerPending || writing) return "";
            try { session = new NativeSaveSession(activity.getCacheDir(), name, mime, declaredSize);
                return session.token(); } catch (IOException | RuntimeException e) { return ""; } }
    }

    /**
     * Any bad chunk discards the whole session as "failed", so the caller must begin again.
     */
    public boolean append(String expected, String encoded) {
        if (!trusted.getAsBoolean()) return false; NativeSaveSession active;
        synchronized (this) { active = session; if (closed || writing || pickerPending
                || active == null || !active.token().equals(expected)) return false;
            // Accept only bounded, plain Base64 chunks.
            try { if (encoded == null || encoded.length() > 349528 || !encoded.matches(
                                "[A-Za-z0-9+/]*={0,2}")) throw new IOException("Invalid chunk");
                active.append(expected, Base64.decode(encoded, Base64.NO_WRAP)); return true;
            } catch (IOException | RuntimeException e) { }
        } discard(active, "failed"); return false;
    }

    /**
     * A true result only means the picker was requested. The outcome arrives later through the
     * result consumer.
     */
    public boolean finish(String expected) {
        if (!trusted.getAsBoolean()) return false; NativeSaveSession active; synchronized (this) {
            active = session; if (closed || writing || pickerPending || active == null
                    || !active.token().equals(expected)) return false;
            try { active.finish(expected); pickerPending = true; }
            catch (IOException | RuntimeException e) { discard(active, "failed"); return false; }
        }
        activity.runOnUiThread(() -> {
            if (!trusted.getAsBoolean()) { noPicker(active); return; }
            // If the session was discarded before the UI thread ran, the flag is cleared so a new
            // begin can succeed.
            synchronized (this) { if (closed || session != active) { pickerPending = false; return; }
                try { picker.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType(active.mime())
                                .putExtra(Intent.EXTRA_TITLE, active.name())); }
                catch (RuntimeException e) { noPicker(active); } } });
        return true;
    }

    private void noPicker(NativeSaveSession active) {
        synchronized (this) { pickerPending = false; } discard(active, "failed");
    }

    /**
     * Cancel skips the stage flags, so it discards the session whether it is still being built or
     * waiting on the picker.
     */
    public boolean cancel(String expected) {
        if (!trusted.getAsBoolean()) return false; NativeSaveSession active;
        synchronized (this) { active = session; if (active == null
                    || !active.token().equals(expected)) return false; }
        discard(active, "cancelled"); return true;
    }

    /**
     * Runs on the worker thread. The receipt is stored only after try-with-resources has closed
     * the stream, so an error while closing counts as a failure.
     */
    private void copy(NativeSaveSession active, Uri destination) {
        try { try (OutputStream out = activity.getContentResolver()
                    .openOutputStream(destination, "w")) {
                if (out == null) throw new IOException("Destination unavailable");
                active.copyTo(active.token(), out); } 
            savedReceipts.put(active.token(), destination.toString(), active.mime());
        } catch (IOException | RuntimeException e) {
            // writing is cleared before discard on every path. Without that, the saver would
            // refuse all later calls.
            synchronized (this) { writing = false; } discard(active, "failed"); return;
        } catch (Throwable e) {
            // Errors that are not exceptions still release the session, then propagate to the
            // executor.
            synchronized (this) { writing = false; } discard(active, "failed"); throw e; }
        synchronized (this) { writing = false; } discard(active, "saved");
    }

    private void discard(NativeSaveSession active, String status) {
        // Only the current session of a saver that is still open reports a status, so each session
        // reports at most once. Stale sessions are closed silently.
        boolean expose; synchronized (this) { expose = !closed && session == active;
            if (session == active) session = null; active.close(); }
        if (!expose) return;
        activity.runOnUiThread(() -> {
            // closed is read again on the UI thread because close may have run after the status
            // was queued.
            if (closed || !trusted.getAsBoolean()) return;
            // canOpen is true only for "saved" while the receipt still exists. For example, a
            // clearSaved call before this runs makes it false.
            try { result.accept(new JSONObject().put("id", active.token())
                .put("status", status).put("canOpen", "saved".equals(status)
                        && savedReceipts.get(active.token()) != null).toString()); }
            catch (JSONException e) { }
        });
    }

    public boolean openSaved(String expected) {
        if (!trusted.getAsBoolean()) return false;
        final SavedDocumentReceipts.Entry entry; synchronized (this) {
            if (closed) return false; entry = savedReceipts.get(expected);
        } if (entry == null) return false; activity.runOnUiThread(() -> {
            // Comparing entries by identity stops a receipt that was cleared or replaced meanwhile
            // from being opened.
            synchronized (this) { if (closed || savedReceipts.get(expected) != entry) return; }
            if (!trusted.getAsBoolean()) return;
            // The read grant lets the viewing app open the URI. Each kind of failure shows its own
            // toast.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(entry.uri), entry.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
            catch (ActivityNotFoundException e) { Toast.makeText(activity,
                        "Нет приложения для этого формата. Файл сохранён в выбранной папке. "
                                + "Вернитесь в TALRERIX для просмотра или прослушивания.",
                        Toast.LENGTH_LONG).show(); }
            catch (SecurityException e) { Toast.makeText(activity,
                        "Нет доступа к сохранённому файлу. Откройте выбранную папку или "
                                + "сохраните файл повторно.",
                        Toast.LENGTH_LONG).show(); }
            catch (RuntimeException e) { Toast.makeText(activity,
                        "Не удалось открыть сохранённый файл. Он остаётся в выбранной папке.",
                        Toast.LENGTH_LONG).show(); } });
        // true means the view was requested, not that any app opened it.
        return true;
    }

    public void clearSaved() { savedReceipts.clear(); }

    @Override
    public synchronized void close() {
        closed = true; savedReceipts.clear();
        if (session != null) { session.close(); session = null; } worker.shutdownNow();
    }
}
