/*
 * Exposes a Capacitor plugin that reads the phone's contacts, launches Android speech recognition
 * and opens the app's settings screen, each refused unless MediaPermissionPolicy.trusted accepts
 * the web view's current URL. A contacts read runs three provider queries on one background
 * thread, merges the rows by contact id and resolves on the UI thread only after origin and
 * permission are checked again. A content observer, registered at load or at the first read,
 * debounces provider changes and emits contactsChanged when origin and permission still hold. The
 * dictationActive and contactsBusy flags allow one dictation and one contacts read at a time, and
 * handleOnDestroy unregisters the observer and stops the reader.
 */
package app.talrerix.mobile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
        name = "PhoneContacts",
        permissions = @Permission(alias = "contacts", strings = Manifest.permission.READ_CONTACTS)
)
public class PhoneContactsPlugin extends Plugin {
    /**
     * Uses the main looper, so the observer callbacks and the debounced notifier run on the UI
     * thread, and removeCallbacks and postDelayed act on the same queue.
     */
    private final Handler contactsHandler = new Handler(Looper.getMainLooper());
    /**
     * Sends an empty payload, so listeners must call read again to get data; sends nothing once
     * the bridge or web view is gone, the URL is not accepted or the permission is not granted.
     */
    private final Runnable changedContacts = () -> {
        if (
                getBridge() != null &&
                getBridge().getWebView() != null &&
                MediaPermissionPolicy.trusted(getBridge().getWebView().getUrl()) &&
                getPermissionState("contacts") == PermissionState.GRANTED
        ) notifyListeners("contactsChanged", new JSObject());
    };
    /**
     * A single thread runs queued reads in order, and together with contactsBusy only one read is
     * in progress.
     */
    private final ExecutorService contactReader = Executors.newSingleThreadExecutor();
    /**
     * Atomic because readAllowed sets it on the UI thread and the reader thread clears it in its
     * finally block.
     */
    private final AtomicBoolean contactsBusy = new AtomicBoolean(false);
    /**
     * Stays null until registration succeeds; while it is non-null, watchContacts does nothing.
     */
    private ContentObserver contactsObserver;
    /**
     * Only touched on the UI thread: set just before the recognizer launches, cleared in
     * dictationResult or when the launch fails.
     */
    private boolean dictationActive;

    @Override
    public void load() {
        super.load();
        // Registration can throw SecurityException before permission is granted; readAllowed calls
        // watchContacts again later.
        watchContacts();
    }

    private void watchContacts() {
        if (contactsObserver != null) return;
        ContentObserver observer = new ContentObserver(contactsHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // Coalesce bursts of provider changes into one notification.
                contactsHandler.removeCallbacks(changedContacts);
                // Each change cancels the pending notifier and schedules it again, so five changes
                // within 250 ms give one notification 250 ms after the last of them.
                contactsHandler.postDelayed(changedContacts, 250);
            }
        };
        try {
            getContext()
                    .getContentResolver()
                    .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
            // Assigned only after registration succeeds, so a failed attempt can be retried.
            contactsObserver = observer;
        } catch (SecurityException ignored) { }
    }

    @PluginMethod
    public void dictate(PluginCall call) {
        // The checks, the flag and the launch all run on the UI thread, so dictationActive needs
        // no locking.
        getActivity().runOnUiThread(() -> {
            if (!MediaPermissionPolicy.trusted(getBridge().getWebView().getUrl())) {
                call.reject("Диктовка доступна только в TALRERIX", "ORIGIN");
                return;
            }
            // A second call while the recognizer is open is rejected with BUSY instead of opening
            // another recognizer.
            if (dictationActive) {
                call.reject("Диктовка уже открыта", "BUSY");
                return;
            }

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            );
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    "Скажите текст для TALRERIX"
            );
            try {
                // Set before the launch, so both catch blocks below can reset it when starting
                // fails.
                dictationActive = true;
                // Capacitor routes the result by name to dictationResult, which is marked
                // @ActivityCallback.
                startActivityForResult(call, intent, "dictationResult");
            } catch (ActivityNotFoundException error) {
                dictationActive = false;
                call.reject(
                        "На телефоне не установлен сервис распознавания речи. Можно использовать микрофон клавиатуры.",
                        "UNAVAILABLE"
                );
            } catch (Exception error) {
                dictationActive = false;
                call.reject("Не удалось открыть системную диктовку Android", "NATIVE_DICTATION");
            }
        });
    }

    @ActivityCallback
    private void dictationResult(PluginCall call, ActivityResult result) {
        // Cleared before the null check, so a lost call cannot block later dictation.
        dictationActive = false;
        if (call == null) return;
        JSObject response = new JSObject();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> matches = result.getData().getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS
            );
            String text = matches != null && !matches.isEmpty() ? matches.get(0) : "";
            if (text == null) text = "";
            // Caps the text at 4000 characters: a 4500-character transcript returns its first
            // 4000, a shorter one is returned whole.
            response.put("text", text.substring(0, Math.min(4000, text.length())));
            call.resolve(response);
        } else {
            response.put("cancelled", true);
            call.resolve(response);
        }
    }

    /**
     * Returns true when the caller may continue; otherwise it rejects the call with ORIGIN, so
     * callers only need to return. A null call returns false without any rejection.
     */
    private boolean trustedContacts(PluginCall call) {
        if (call == null) return false;
        if (
                getBridge() != null &&
                getBridge().getWebView() != null &&
                MediaPermissionPolicy.trusted(getBridge().getWebView().getUrl())
        ) return true;
        call.reject("Контакты доступны только в TALRERIX", "ORIGIN");
        return false;
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trustedContacts(call)) return;
            try {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName())
                );
                getActivity().startActivity(intent);
                call.resolve();
            } catch (RuntimeException error) {
                call.reject("Не удалось открыть настройки TALRERIX");
            }
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trustedContacts(call)) return;
            if (getPermissionState("contacts") != PermissionState.GRANTED) {
                // Capacitor holds the call and invokes allowed once the permission dialog closes.
                requestPermissionForAlias("contacts", call, "allowed");
                return;
            }
            readAllowed(call);
        });
    }

    @PluginMethod
    public void readGranted(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trustedContacts(call)) return;
            // Unlike read, never shows a permission dialog and rejects with PERMISSION at once.
            if (getPermissionState("contacts") != PermissionState.GRANTED) {
                call.reject("Доступ к контактам не разрешён", "PERMISSION");
                return;
            }
            readAllowed(call);
        });
    }

    @PermissionCallback
    private void allowed(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Origin and permission are checked again because the URL and the user's answer are
            // read only after the dialog.
            if (!trustedContacts(call)) return;
            if (getPermissionState("contacts") != PermissionState.GRANTED) {
                call.reject("Разрешение на контакты не предоставлено");
                return;
            }
            readAllowed(call);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Drops a pending notification so it cannot fire after destroy.
        contactsHandler.removeCallbacks(changedContacts);
        if (contactsObserver != null) {
            try {
                getContext().getContentResolver().unregisterContentObserver(contactsObserver);
            } catch (RuntimeException ignored) { }
            contactsObserver = null;
        }
        // shutdownNow interrupts a running read; the loops below see the interrupt and return
        // without resolving the call.
        contactReader.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Expects to run on the UI thread after the origin and permission checks done by its callers.
     */
    private void readAllowed(PluginCall call) {
        // Retries observer registration now that the permission is granted.
        watchContacts();
        // Only one caller wins the flag; a concurrent read is rejected with BUSY, and the flag is
        // released in the finally block.
        if (!contactsBusy.compareAndSet(false, true)) {
            call.reject("Контакты уже загружаются", "BUSY");
            return;
        }
        contactReader.execute(() -> {
            try {
                // Insertion order keeps the localized name order of the first query, so the final
                // array stays sorted by name while phone and email rows attach by id.
                LinkedHashMap<String, JSObject> byId = new LinkedHashMap<>();
                try (Cursor contacts = getContext().getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                        },
                        null,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC"
                )) {
                    if (contacts == null) {
                        throw new IllegalStateException("Contacts provider unavailable");
                    }
                    while (contacts.moveToNext()) {
                        // Stops at once when shutdownNow interrupts the thread.
                        if (Thread.currentThread().isInterrupted()) return;
                        String id = contacts.getString(0);
                        JSObject item = new JSObject();
                        item.put("deviceId", id);
                        // A null display name becomes an empty string.
                        item.put("name", contacts.getString(1) == null ? "" : contacts.getString(1));
                        item.put("phone", "");
                        item.put("email", "");
                        item.put("phones", new JSArray());
                        item.put("emails", new JSArray());
                        byId.put(id, item);
                    }
                }

                try (Cursor phones = getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        },
                        null,
                        null,
                        null
                )) {
                    if (phones == null) throw new IllegalStateException("Contacts provider unavailable");
                    while (phones.moveToNext()) {
                        if (Thread.currentThread().isInterrupted()) return;
                        // Rows whose contact id did not come from the first query, such as a
                        // contact added between queries, find no item and are skipped.
                        JSObject item = byId.get(phones.getString(0));
                        String value = phones.getString(1);
                        if (item != null && value != null) {
                            item.getJSONArray("phones").put(value);
                            // The first number seen becomes phone: rows A:111 then A:222 give
                            // phones [111, 222] and phone 111. The query has no sort order, so
                            // which row comes first is up to the provider.
                            if (item.optString("phone").isEmpty()) item.put("phone", value);
                        }
                    }
                }

                try (Cursor emails = getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Email.ADDRESS
                        },
                        null,
                        null,
                        null
                )) {
                    if (emails == null) throw new IllegalStateException("Contacts provider unavailable");
                    while (emails.moveToNext()) {
                        if (Thread.currentThread().isInterrupted()) return;
                        JSObject item = byId.get(emails.getString(0));
                        String value = emails.getString(1);
                        if (item != null && value != null) {
                            item.getJSONArray("emails").put(value);
                            // Emails follow the same rule as phones: every address is listed and
                            // the first seen becomes email.
                            if (item.optString("email").isEmpty()) item.put("email", value);
                        }
                    }
                }

                JSArray contacts = new JSArray();
                for (JSObject contact : byId.values()) contacts.put(contact);
                JSObject response = new JSObject();
                response.put("contacts", contacts);
                response.put("complete", true);
                // Origin and permission are checked again on the UI thread because either can
                // change while the read runs.
                getActivity().runOnUiThread(() -> {
                    if (!trustedContacts(call)) return;
                    if (getPermissionState("contacts") != PermissionState.GRANTED) {
                        call.reject("Разрешение на контакты отозвано", "PERMISSION");
                        return;
                    }
                    call.resolve(response);
                });
            } catch (SecurityException error) {
                // The provider throws SecurityException when the permission is revoked during the
                // read.
                call.reject("Разрешение на контакты отозвано", "PERMISSION");
            } catch (Exception error) {
                call.reject("Не удалось прочитать контакты телефона", "CONTACTS_READ");
            } finally {
                // Also runs on an interrupted return and before the posted resolve, so a new read
                // can begin while the previous result is still queued.
                contactsBusy.set(false);
            }
        });
    }
}
