/*
 * Sets what Robolectric's vibrator reports: its supported primitives, amplitude control, and
 * whether a vibrator exists. It then re-inits MagHaptics and checks both describe() and the
 * segments of the last effect played against an expected VibrationEffect.
 */
package com.peldezo.magnitude;

import static android.os.VibrationEffect.Composition.PRIMITIVE_CLICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_THUD;
import static android.os.VibrationEffect.Composition.PRIMITIVE_TICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.VibrationEffect;
import android.os.VibratorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

/**
 * MagHaptics caches each effect by style and strength step across init calls, so each test
 * plays its own steps. The buzz path is for devices below API 29, which Robolectric here is not.
 */
@RunWith(RobolectricTestRunner.class)
public class MagHapticsTest {
    private Activity activity;
    private ShadowVibrator vibrator;

    /** What the vibrator played last, as Robolectric records it. */
    static final class Played extends ShadowVibrator {
        /**
         * vibrationEffectSegments is a protected static of ShadowVibrator, so a subclass is needed
         * to read it.
         */
        static List<Object> segments() { return vibrationEffectSegments; }
    }

    static List<?> segments(VibrationEffect e) {
        // Expected effects are reduced to their segments so they compare with what the shadow
        // recorded.
        return ((VibrationEffect.Composed) e).getSegments();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // VibratorManager needs API 31 or later. Its default vibrator's shadow is what each test
        // configures.
        vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    @Test
    public void primitivesComposeTheStyleAtItsStep() {
        vibrator.setSupportedPrimitives(List.of(PRIMITIVE_CLICK, PRIMITIVE_TICK, PRIMITIVE_THUD, PRIMITIVE_LOW_TICK));
        vibrator.setHasAmplitudeControl(true);
        MagHaptics.init(activity);
        assertEquals("primitives, thud, low tick; amplitude control, Android API 35", MagHaptics.describe());
        // Style 2 with THUD supported plays a single THUD at full strength.
        MagHaptics.impact(2, 1f);
        assertEquals(segments(VibrationEffect.startComposition().addPrimitive(PRIMITIVE_THUD, 1f).compose()),
                Played.segments());

        // Without THUD a click and a softer click 40 ms later stand in for it; 0.5 plays at 0.6.
        vibrator.setSupportedPrimitives(List.of(PRIMITIVE_CLICK, PRIMITIVE_TICK));
        MagHaptics.init(activity);
        assertEquals("primitives; amplitude control, Android API 35", MagHaptics.describe());
        // 0.5 falls on a new strength step, so the effect cached at 1 is not replayed. The second
        // click plays at 0.6 × 0.7 = 0.42.
        MagHaptics.impact(2, 0.5f);
        assertEquals(segments(VibrationEffect.startComposition().addPrimitive(PRIMITIVE_CLICK, 0.6f)
                .addPrimitive(PRIMITIVE_CLICK, 0.6f * 0.7f, 40).compose()), Played.segments());
    }

    @Test
    public void predefinedEffectsPlayOutOfRangeStylesAsAClick() {
        // With no primitives set, only predefined effects are used.
        MagHaptics.init(activity);
        assertEquals("predefined effects; no amplitude control, Android API 35", MagHaptics.describe());
        MagHaptics.impact(0, 0.3f);
        assertEquals(segments(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)), Played.segments());
        // Style 7 is out of range and plays the predefined click.
        MagHaptics.impact(7, 0.3f);
        assertEquals(segments(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)), Played.segments());
    }

    @Test
    public void nothingPlaysWithoutStrengthOrAVibrator() {
        MagHaptics.init(activity);
        // Strength 0 leaves the recorded segments empty, so nothing reached the vibrator.
        MagHaptics.impact(1, 0f);
        assertTrue(Played.segments().isEmpty());

        // With no vibrator, init reports none, and impact at full strength still plays nothing.
        vibrator.setHasVibrator(false);
        MagHaptics.init(activity);
        assertEquals("none, Android API 35", MagHaptics.describe());
        MagHaptics.impact(1, 1f);
        assertTrue(Played.segments().isEmpty());
    }
}
