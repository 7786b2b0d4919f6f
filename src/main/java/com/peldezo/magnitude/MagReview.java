/*
 * Requests the Play in-app review flow on the UI thread and launches it only if the request
 * succeeded; outcomes are only logged, and nothing is returned to the caller.
 */
package com.peldezo.magnitude;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

// Asks Google Play to show the in-app review sheet.
public final class MagReview {

    public static void ask(final Activity activity) {
        // A null activity does nothing.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                ReviewManager manager = ReviewManagerFactory.create(activity);
                manager.requestReviewFlow().addOnCompleteListener(request -> {
                    if (!request.isSuccessful()) {
                        Log.w("MagReview", "no review flow: " + request.getException());
                        return;
                    }
                    // The completion log is written whether or not a sheet was actually shown.
                    manager.launchReviewFlow(activity, request.getResult())
                        .addOnCompleteListener(done -> Log.i("MagReview", "review flow finished"));
                });
            } catch (Throwable t) {
                Log.w("MagReview", "review: " + t);
            }
        });
    }
}
