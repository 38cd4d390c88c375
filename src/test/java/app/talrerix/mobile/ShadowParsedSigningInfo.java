package app.talrerix.mobile;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's SigningInfo answers only with signers a test set, and forgets the
 * ones Android parsed from an archive; this answers with those when none were set.
 */
@Implements(SigningInfo.class)
public class ShadowParsedSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        Object parsed = ReflectionHelpers.getField(real, "mSigningDetails");
        return set != null || parsed == null ? set : ReflectionHelpers.callInstanceMethod(parsed, "getSignatures");
    }
}
