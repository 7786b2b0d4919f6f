/*
 * Plays short haptic pulses. init picks one of three vibration paths from the API level and
 * vibrator capabilities and records it in mode, together with capability flags and shared
 * attributes. impact maps a style and a 0..1 strength to one of five steps and reuses a cached
 * VibrationEffect built by make for the current mode. init must run first: before it, mode is 0
 * and impact returns at once. An exception in init or impact sets mode to 0, which turns off all
 * later pulses.
 */
package com.peldezo.magnitude;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

// Short haptic pulses, using the richest vibration path the device supports.
public final class MagHaptics {
    // 0 = none, 1 = one-shot buzz, 2 = predefined effects, 3 = composed primitives.
    private static int mode = 0;
    /**
     * Whether the vibrator accepts explicit amplitudes; used by the one-shot path and by describe.
     */
    private static boolean amplitude;
    private static boolean thud; // THUD primitive supported (API 31+).
    private static boolean lowTick; // LOW_TICK primitive supported (API 31+).
    /**
     * Declared as Object because VibrationAttributes exists only on API 33+; impact casts it with
     * the same version check init used.
     */
    private static Object attributes; // VibrationAttributes (33+) or AudioAttributes.

    // Fetched once in init.
    private static Vibrator vib;

    // Effect cache: 3 styles x 5 steps, built lazily on first pulse and reused.
    private static final VibrationEffect[][] made = new VibrationEffect[3][5];

    public static void init(Activity activity) {
        // Reset first so that a re-init that returns early or throws leaves haptics off.
        mode = 0;
        try {
            Context ctx = activity.getApplicationContext();
            // On API 31+ the vibrator comes from VibratorManager; older versions use
            // VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm != null ? vm.getDefaultVibrator() : null;
            }
            else vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // With no vibrator, init returns with mode still 0.
            if (vib == null || !vib.hasVibrator()) return;

            amplitude = vib.hasAmplitudeControl();
            // areAllPrimitivesSupported exists from API 30; composed primitives are used only when
            // both CLICK and TICK are supported.
            if (Build.VERSION.SDK_INT >= 30 && vib.areAllPrimitivesSupported(
                VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK)) {
                mode = 3;
                // THUD and LOW_TICK are checked only on API 31+ and otherwise stay false, so make
                // falls back to CLICK and TICK.
                thud = Build.VERSION.SDK_INT >= 31 && vib.areAllPrimitivesSupported(
                    VibrationEffect.Composition.PRIMITIVE_THUD);
                lowTick = Build.VERSION.SDK_INT >= 31 && vib.areAllPrimitivesSupported(
                    VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
            }
            else
                mode = Build.VERSION.SDK_INT >= 29 ? 2 : 1;

            // Attributes are built once here and passed to every vibrate call.
            if (Build.VERSION.SDK_INT >= 33) {
                attributes = new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_MEDIA)
                    .build();
            }
            else {
                attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            }
        }
        catch (Throwable t) {
            // Any error during init disables haptics instead of propagating.
            mode = 0;
        }
    }

    // Describes the chosen haptics path, for diagnostics.
    public static String describe() {
        // Example: mode 3 with THUD and amplitude control on API 34 gives "primitives, thud;
        // amplitude control, Android API 34".
        String what = "none";
        if (mode == 3) {
            what = "primitives";
            if (thud) what += ", thud";
            if (lowTick) what += ", low tick";
        }
        else if (mode == 2) what = "predefined effects";
        else if (mode == 1) what = "buzz";
        if (mode > 0) what += amplitude ? "; amplitude control" : "; no amplitude control";
        return what + ", Android API " + Build.VERSION.SDK_INT;
    }

    // strength is 0..1. Styles: 0 tick, 1 click, 2 thud. Any failure disables haptics.
    public static void impact(int style, float strength) {
        // A strength of zero or less plays nothing.
        if (mode == 0 || vib == null || strength <= 0f) return;
        // A style outside 0..2 is treated as a click.
        int s = style < 0 || style > 2 ? 1 : style;
        // Strength is capped at 1, multiplied by 5 and truncated, with 1.0 kept at step 4; for
        // example 0.5 gives step 2, 0.19 gives step 0.
        int i = Math.min(4, (int)(Math.min(1f, strength) * 5));
        try {
            VibrationEffect e = made[s][i];
            if (e == null) {
                // Step i is built at strength (i+1)/5, so step 2 plays at 0.6 and step 4 at 1.0.
                e = make(s, (i + 1) / 5f);
                made[s][i] = e;
            }
            // Picks the vibrate overload that matches the attributes type chosen in init.
            if (Build.VERSION.SDK_INT >= 33) vib.vibrate(e, (VibrationAttributes)attributes);
            else vib.vibrate(e, (AudioAttributes)attributes);
        }
        catch (Throwable t) {
            // A failure while building or playing turns off all later pulses.
            mode = 0;
        }
    }

    private static VibrationEffect make(int style, float f) {
        if (mode == 3) {
            int primitive;
            // A tick uses LOW_TICK when supported; a thud without THUD support becomes a click.
            if (style == 0) primitive = lowTick ? VibrationEffect.Composition.PRIMITIVE_LOW_TICK
                                                : VibrationEffect.Composition.PRIMITIVE_TICK;
            else if (style == 1 || !thud) primitive = VibrationEffect.Composition.PRIMITIVE_CLICK;
            else primitive = VibrationEffect.Composition.PRIMITIVE_THUD;
            // f scales the primitive's intensity.
            VibrationEffect.Composition c = VibrationEffect.startComposition().addPrimitive(primitive, f);
            // Without THUD, a second softer click 40 ms later stands in for it.
            if (style == 2 && !thud) c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, f * 0.7f, 40);
            return c.compose();
        }
        if (mode == 2) {
            // Predefined effects take no strength, so all five steps of a style give the same
            // effect.
            int id = style == 0 ? VibrationEffect.EFFECT_TICK :
                style == 1 ? VibrationEffect.EFFECT_CLICK : VibrationEffect.EFFECT_HEAVY_CLICK;
            return VibrationEffect.createPredefined(id);
        }
        // Durations grow with style: 12, 24 and 45 ms.
        long ms = style == 0 ? 12 : style == 1 ? 24 : 45;
        // f is scaled to 1..255, for example 0.2 gives 51; without amplitude control -1 selects
        // the default amplitude.
        int amp = amplitude ? Math.max(1, Math.round(f * 255)) : -1;
        return VibrationEffect.createOneShot(ms, amp);
    }
}
