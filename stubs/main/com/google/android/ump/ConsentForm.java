/*
 * The SDK's form also offers show, which this stub does not have.
 */
package com.google.android.ump;

/** Stand-in for the consent SDK's form: only its dismissed listener (see UserMessagingPlatform). */
public final class ConsentForm {
    private ConsentForm() {}

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
