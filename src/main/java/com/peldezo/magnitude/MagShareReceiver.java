/*
 * Receives the chooser's broadcast and stores the flattened component name of the picked app in
 * MagShare.chosen, or "" when the broadcast carries no component.
 */
package com.peldezo.magnitude;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

// Receives the app picked in the share chooser (see MagShare).
public final class MagShareReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // API 33+ uses the typed getParcelableExtra; older versions use the untyped form and a
        // cast.
        ComponentName target = Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class)
            : (ComponentName)intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // "" marks a broadcast without a component, while null in MagShare.chosen means no
        // broadcast arrived.
        MagShare.chosen = target != null ? target.flattenToShortString() : "";
        Log.i(MagShare.TAG, "picked " + MagShare.chosen);
    }
}
