package app.talrerix.mobile;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Google Play services, which Robolectric's device doesn't have. Its SMS
 * Retriever starts listening at once; the tests deliver the SMS broadcast it would send.
 */
@Implements(className = "com.google.android.gms.auth.api.phone.SmsRetriever", isInAndroidSdk = false)
public class ShadowSmsRetriever {
    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient((Context) activity) {
            @Override public Task<Void> startSmsRetriever() { return Tasks.forResult(null); }
            @Override public Task<Void> startSmsUserConsent(String sender) { return Tasks.forResult(null); }
        };
    }
}
