/*
 * Calls MagIntegrity and MagReview with no Play Store app, so both fail. The tests check that each
 * failure is reported once and in the library's own words.
 */
package com.peldezo.magnitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The real Play Integrity and review libraries, with no Play Store app here. */
@RunWith(RobolectricTestRunner.class)
public class MagPlayTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Polls the condition up to 1000 times, idling the main looper and sleeping 10 ms between
     * tries, so about 10 s in all. On timeout it returns quietly and leaves the failure to the
     * caller's assertion.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void integrityRequestFailsOnceWithTheLibrarysError() throws Exception {
        List<String> calls = new ArrayList<>();
        MagIntegrity.request(activity, "nonce-0123456789", 123456789L, new MagIntegrity.Done() {
            public void ok(String token) { calls.add("ok " + token); }
            public void failed(String error) { calls.add("failed " + error); }
        });
        await(() -> !calls.isEmpty());
        // Time for a second call, which must not come.
        Thread.sleep(200);
        // Idles again so that a late second callback posted to the main looper would be counted.
        ShadowLooper.idleMainLooper();
        assertEquals(calls.toString(), 1, calls.size());
        // The error is the library's code, then a colon and its message.
        assertTrue(calls.get(0), calls.get(0).startsWith("failed -2: Integrity API error (-2): The Play Store app"));
    }

    @Test
    public void reviewFailureIsLogged() throws Exception {
        // A null activity must not throw, and it logs nothing ahead of the real request's failure.
        MagReview.ask(null);
        MagReview.ask(activity);
        await(() -> !ShadowLog.getLogsForTag("MagReview").isEmpty());
        String logged = ShadowLog.getLogsForTag("MagReview").get(0).msg;
        assertTrue(logged, logged.startsWith("no review flow: ") && logged.contains("Play Store app"));
    }
}
