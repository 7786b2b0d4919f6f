/*
 * Requests a Play Integrity token for a nonce and cloud project number and reports asynchronously
 * through Done: ok with the token, or failed with an error string.
 */
package com.peldezo.magnitude;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

// Requests Play Integrity tokens; results arrive through Done.
public final class MagIntegrity {

    /**
     * Exactly one of these is called per request, either from a task listener or from the catch
     * block.
     */
    public interface Done {
        void ok(String token);
        void failed(String error);
    }

    // Requests a Play Integrity token for `nonce`. `cloudProjectNumber` is the
    // Google Cloud project number.
    public static void request(Activity a, String nonce, long cloudProjectNumber, final Done done) {
        try {
            IntegrityManagerFactory.create(a.getApplicationContext())
                .requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build())
                .addOnSuccessListener(r -> done.ok(r.token()))
                .addOnFailureListener(e -> {
                    Log.w("MagIntegrity", "integrity: " + e);
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null.
                    done.failed(String.valueOf(e.getMessage()));
                });
        } catch (Throwable t) {
            Log.w("MagIntegrity", "integrity: " + t);
            // An exception thrown while building or sending the request is reported by class name
            // only.
            done.failed(t.getClass().getSimpleName());
        }
    }
}
