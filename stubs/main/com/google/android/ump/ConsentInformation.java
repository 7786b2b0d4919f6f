package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the consent SDK's consent information (see UserMessagingPlatform). The app's
 * consent state is kept in SharedPreferences; with no consent server, only the EEA debug
 * geography makes consent required.
 */
public final class ConsentInformation {
    private static final String STATUS = "consent_status";
    private static final String PRIVACY = "privacy_options_status";

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /**
     * Calls success before returning and never calls failure, whereas the SDK updates from its
     * server asynchronously and may report a failure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        ConsentDebugSettings debug = parameters.debugSettings;
        boolean eea = debug != null
                && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        int status = !eea ? ConsentStatus.NOT_REQUIRED
                : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED
                : ConsentStatus.REQUIRED;
        prefs.edit()
                .putInt(STATUS, status)
                .putString(PRIVACY, (eea ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name())
                .apply();
        success.onConsentInfoUpdateSuccess();
    }

    void setConsentStatus(int status) {
        prefs.edit().putInt(STATUS, status).apply();
    }

    public int getConsentStatus() {
        return prefs.getInt(STATUS, ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
                prefs.getString(PRIVACY, PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
