package adbase;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * The user's ad consent; no ad loads while it is unknown.
 */
public final class ConsentHelper {

    /**
     * Static, so one status serves the whole process; it stays UNKNOWN until update runs.
     */
    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    /** Reads the consent the user gave, as stored by the consent SDK. */
    public static void update(Context context) {
        // This is only a read; call it again after the user changes consent.
        consentStatus = ConsentInformation.getInstance(context).getConsentStatus();
    }
}
