package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's stored consent (not served here): the status is a setting of
 * this stand-in, non-personalized unless set otherwise.
 */
public final class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    /**
     * Defaults here to non-personalized; the consent SDK starts at UNKNOWN.
     */
    private ConsentStatus consentStatus = ConsentStatus.NON_PERSONALIZED;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
