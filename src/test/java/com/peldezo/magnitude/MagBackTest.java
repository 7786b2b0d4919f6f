/*
 * Checks that a back press on a ComponentActivity reaches Unity once, for the object given to the
 * first start call, and that a plain Activity sends nothing.
 */
package com.peldezo.magnitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagBackTest {
    @Test
    public void backPressReachesTheFirstReceiverOnce() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        MagBack.start(activity, "Game");
        // This second start must neither add nor replace a receiver, so only Game gets OnBack.
        MagBack.start(activity, "Other");
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        assertEquals(List.of("Game.OnBack()"), MagConsentTest.unity());
    }

    @Test
    public void plainActivityIsIgnored() {
        // android.app.Activity has no OnBackPressedDispatcher, unlike ComponentActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagBack.start(activity, "Game");
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        assertTrue(MagConsentTest.unity().isEmpty());
    }
}
