/*
 * Returns the Play services availability code for the context, or JSONObject.NULL if the check
 * throws, so the result can go straight into JSON.
 */
package app.talrerix.mobile;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.json.JSONObject;

final class PushServiceStatus {
    private PushServiceStatus() {}

    static Object read(Context context) {
        try {
            return GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(context);
        } catch (RuntimeException failure) {
            return JSONObject.NULL;
        }
    }
}
