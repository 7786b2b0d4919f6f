/*
 * Runs the Google UMP consent flow and reports its outcome to Unity by sending a message to a
 * receiver object whose name is kept in a static field. gather stores that name, then on the UI
 * thread requests a consent info update and shows the form only when UMP says it is required. The
 * success and failure paths both end in done with method "OnConsent" and an error string that is
 * empty when there was no error. showPrivacyOptions reports "OnPrivacyOptions" to the same stored
 * receiver. The remaining methods read UMP's stored consent state synchronously.
 */
package com.peldezo.magnitude;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

// Google UMP consent; results are sent back to a Unity receiver object.
public final class MagConsent {

    /**
     * Receiver object name for every done call; stays "MagConsent" until gather replaces it, and
     * showPrivacyOptions also uses it.
     */
    private static String receiver = "MagConsent";

    public static void gather(final Activity activity, String unityReceiver, final boolean debugEea, final String testDevice) {
        // Stored before the UI work is posted, so the callbacks of this flow, and later
        // privacy-options results, go to this name.
        receiver = unityReceiver;
        // UMP form calls run on the UI thread, so the whole request is posted there.
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
                // Forcing EEA geography makes UMP treat the device as needing consent; a hashed
                // test device id is added only when non-empty.
                if (debugEea) {
                    ConsentDebugSettings.Builder debug = new ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
                    if (testDevice != null && testDevice.length() > 0) debug.addTestDeviceHashedId(testDevice);
                    builder.setConsentDebugSettings(debug.build());
                }
                ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
                info.requestConsentInfoUpdate(activity, builder.build(),
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        public void onConsentInfoUpdateSuccess() {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                public void onConsentFormDismissed(FormError e) {
                                    // A null FormError becomes "" to signal no error; otherwise
                                    // the error code and message are sent with a "form" prefix.
                                    done("OnConsent", e == null ? "" : "form " + e.getErrorCode() + ": " + e.getMessage());
                                }
                            });
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        public void onConsentInfoUpdateFailure(FormError e) {
                            // The "update" prefix separates info-update failures from form errors
                            // in the single OnConsent message.
                            done("OnConsent", "update " + e.getErrorCode() + ": " + e.getMessage());
                        }
                    });
            } catch (Throwable t) { done("OnConsent", "exception: " + t); }
        }});
    }

    public static void showPrivacyOptions(final Activity activity) {
        activity.runOnUiThread(new Runnable() { public void run() {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                public void onConsentFormDismissed(FormError e) {
                    // Unlike gather, only the message is sent, with no prefix or code; "" means no
                    // error.
                    done("OnPrivacyOptions", e == null ? "" : e.getMessage());
                }
            });
        }});
    }

    public static boolean canRequestAds(Activity activity) {
        return UserMessagingPlatform.getConsentInformation(activity).canRequestAds();
    }

    public static String status(Activity activity) {
        // Maps UMP's status constants to lowercase strings; UNKNOWN and any other value fall
        // through to "unknown".
        switch (UserMessagingPlatform.getConsentInformation(activity).getConsentStatus()) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED: return "not_required";
            case ConsentInformation.ConsentStatus.REQUIRED: return "required";
            case ConsentInformation.ConsentStatus.OBTAINED: return "obtained";
            default: return "unknown";
        }
    }

    public static boolean privacyOptionsRequired(Activity activity) {
        return UserMessagingPlatform.getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    // IAB TCF purpose consents from the default shared preferences; empty if none stored.
    public static String purposeConsents(Activity activity) {
        // "<package>_preferences" is the file the default shared preferences use; per IAB TCF the
        // value is a string of '0'/'1' characters, one per purpose, and "" when the key is absent.
        return activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .getString("IABTCF_PurposeConsents", "");
    }

    public static void reset(Activity activity) {
        // Clears UMP's stored consent state.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    /**
     * Sends the method name and error string to the stored receiver object through
     * UnitySendMessage.
     */
    private static void done(String method, String error) {
        UnityPlayer.UnitySendMessage(receiver, method, error);
    }
}
