package com.peldezo.magnitude;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public final class MagBack {
    // Forwards back presses to Unity as an "OnBack" message, registered once per activity.

    // Weak, so a finished or recreated activity is not kept in memory.
    private static WeakReference<Activity> owner;

    public static void start(Activity activity, String receiver) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread, so owner is only read and written there. A repeat call
                // for the same activity adds no second callback and keeps the first receiver.
                // Activities that aren't ComponentActivity are ignored.
                if ((owner != null && owner.get() == activity)
                        || !(activity instanceof ComponentActivity)) {
                    return;
                }
                owner = new WeakReference<>(activity);
                ((ComponentActivity) activity).getOnBackPressedDispatcher()
                        .addCallback(new OnBackPressedCallback(true) {
                            public void handleOnBackPressed() {
                                UnityPlayer.UnitySendMessage(receiver, "OnBack", "");
                            }
                        });
            }
        });
    }
}
