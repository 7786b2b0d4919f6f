package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform consent SDK, which is not served here; an
 * ad-consent service is not rebuilt. No form is ever shown: a required consent form is closed at
 * once and consent is recorded as obtained.
 */
public final class UserMessagingPlatform {
    /** The error code given when the privacy options form is not required. */
    public static final int PRIVACY_OPTIONS_NOT_REQUIRED = 1;

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * The listener runs before this method returns, where the SDK calls it only after its form is
     * dismissed.
     */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            info.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        boolean required = getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        listener.onConsentFormDismissed(required ? null
                : new FormError(PRIVACY_OPTIONS_NOT_REQUIRED, "Privacy options are not required."));
    }
}
