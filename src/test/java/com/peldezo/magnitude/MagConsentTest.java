package com.peldezo.magnitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.activity.ComponentActivity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagConsentTest {
    private ComponentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    /** What Unity received, each as "gameObject.method(message)". */
    static List<String> unity() {
        // Idles first so that messages posted to the main looper have been sent.
        ShadowLooper.idleMainLooper();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) sent.add(item.msg);
        return sent;
    }

    @Test
    public void gatherInTheEeaObtainsConsentWithPrivacyOptions() {
        assertEquals("unknown", MagConsent.status(activity));
        MagConsent.gather(activity, "Ads", true, "device");
        assertEquals(List.of("Ads.OnConsent()"), unity());
        assertEquals("obtained", MagConsent.status(activity));
        assertTrue(MagConsent.privacyOptionsRequired(activity));
        assertTrue(MagConsent.canRequestAds(activity));

        MagConsent.showPrivacyOptions(activity);
        // A privacy form closed without an error sends OnPrivacyOptions with no text.
        assertEquals("Ads.OnPrivacyOptions()", unity().get(1));

        MagConsent.reset(activity);
        assertEquals("unknown", MagConsent.status(activity));
        assertFalse(MagConsent.canRequestAds(activity));
    }

    @Test
    public void gatherElsewhereNeedsNoConsentNorPrivacyOptions() {
        // Without debug settings consent is not required, and nothing is asked.
        MagConsent.gather(activity, "Ads", false, null);
        assertEquals(List.of("Ads.OnConsent()"), unity());
        assertEquals("not_required", MagConsent.status(activity));
        assertFalse(MagConsent.privacyOptionsRequired(activity));
        assertTrue(MagConsent.canRequestAds(activity));

        MagConsent.showPrivacyOptions(activity);
        // Outside the EEA, the form error's message is passed on to Unity.
        assertEquals("Ads.OnPrivacyOptions(Privacy options are not required.)", unity().get(1));
    }

    @Test
    public void purposeConsentsReadsWhatAConsentPlatformStored() {
        assertEquals("", MagConsent.purposeConsents(activity));
        // The default preferences file is named after the package plus _preferences, which is
        // where IAB TCF keys are stored.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("IABTCF_PurposeConsents", "1101").commit();
        assertEquals("1101", MagConsent.purposeConsents(activity));
    }
}
