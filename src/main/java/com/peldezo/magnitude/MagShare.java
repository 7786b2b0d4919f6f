package com.peldezo.magnitude;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;

// Shares a local file through the system share sheet. The file is passed as a
// content:// URI served by MagShareProvider; the app picked in the chooser is
// reported to MagShareReceiver and can be read with chosen().
public final class MagShare {

    public static void share(Activity activity, String path, String subject, String title) {
        // Always shares as JPEG. Use shareFile for other types.
        shareFile(activity, path, "image/jpeg", subject, title);
    }

    // path must sit under <cacheDir>/share; authority is "<package>.share".
    public static void shareFile(Activity activity, String path, String mime, String subject, String title) {
        if (activity == null) return;
        // Cleared first so chosen() cannot return the pick from an earlier share. It stays null if
        // nothing is picked.
        chosen = null;
        activity.runOnUiThread(() -> {
            try {
                File file = new File(path);
                String authority = activity.getPackageName() + MagShareProvider.SUFFIX;
                // Only the file name goes into the URI. The provider looks it up in the share
                // directory, so a file elsewhere is not found.
                Uri uri = Uri.parse("content://" + authority + "/" + Uri.encode(file.getName()));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                if (subject != null && !subject.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, subject);
                send.setClipData(ClipData.newRawUri("", uri)); // so the read grant reaches the target.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent report = new Intent(activity, MagShareReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // API 31+ requires a mutability flag. MUTABLE lets the chooser add the chosen
                // component.
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for every share.
                PendingIntent pi = PendingIntent.getBroadcast(activity, 0, report, flags);

                Intent chooser = Intent.createChooser(send, title, pi.getIntentSender());
                // The chooser also carries the read grant, so the URI stays readable through it.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(chooser);
            } catch (Exception e) {
                Log.w(TAG, "share failed", e);
            }
        });
    }

    // The last picked app, or null. Reading it clears it.
    public static String chosen() {
        String c = MagShare.chosen;
        MagShare.chosen = null;
        return c;
    }

    static final String TAG = "MagShare";
    // volatile: written by MagShareReceiver, read from Unity.
    static volatile String chosen;

    /**
     * Files to share must be written here. Creates the directory if it is missing.
     */
    public static String dir(Activity activity) {
        File d = new File(activity.getCacheDir(), "share");
        if (!d.exists()) d.mkdirs();
        return d.getAbsolutePath();
    }
}
