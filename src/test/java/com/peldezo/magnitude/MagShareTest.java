/*
 * Shares files written to MagShare.dir and follows them through MagShareProvider, whose authority
 * is the package name plus SUFFIX. The chooser wraps a send intent carrying the file's URI and
 * type, and the provider serves the bytes, name and size. The chooser's result sender reports the
 * picked app to MagShare.chosen once. share and shareFile start the chooser through the main
 * looper, so each call is followed by idling it.
 */
package com.peldezo.magnitude;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.ComponentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MagShareTest {
    private ComponentActivity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    private File write(String name, byte[] data) throws Exception {
        // Files must sit in the share directory, because the provider serves nothing outside it.
        File f = new File(MagShare.dir(activity), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Shares the file and returns the chooser that the activity started. */
    private Intent share(File f, String mime) {
        // shareFile takes the type from the caller. share, used in the first test, works the type
        // out from the file name.
        MagShare.shareFile(activity, f.getPath(), mime, "subject", "title");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private Uri uri(String name) {
        // Builds a provider URI by hand to probe names that were never shared.
        return Uri.parse("content://" + activity.getPackageName() + MagShareProvider.SUFFIX + "/" + name);
    }

    @Test
    public void shareServesTheFileAndReportsThePickedAppOnce() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        File f = write("shot.jpg", data);
        MagShare.share(activity, f.getPath(), "subject", "title");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The .jpg name gave image/jpeg, and the provider reports the same type for the URI.
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("image/jpeg", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }

        // The chooser's part: it reports the app that was picked through the sender it was given.
        IntentSender sender = chooser.getParcelableExtra(
                "android.intent.extra.CHOOSER_RESULT_INTENT_SENDER", IntentSender.class);
        Intent picked = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new android.content.ComponentName("com.example.chat", "com.example.chat.Send"));
        sender.sendIntent(activity, 0, picked, null, null);
        ShadowLooper.idleMainLooper();
        // chosen gives the component in its short flattened form: the package, a slash, then the
        // class relative to the package.
        assertEquals("com.example.chat/.Send", MagShare.chosen());
        // Reading clears the value, so a second call gives null.
        assertNull(MagShare.chosen());
    }

    @Test
    public void providerServesOnlyExistingFilesInTheShareDirectoryForReading() throws Exception {
        write("a..b.jpg", new byte[] {1});
        // A name holding two dots in a row is refused even though the file exists.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("a..b.jpg")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("gone.jpg")));
        // A missing file gives no cursor.
        assertNull(resolver.query(uri("gone.jpg"), null, null, null, null));

        File f = write("clip.mp4", new byte[] {1, 2, 3});
        // Writing through the provider is refused.
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(uri("clip.mp4")));
        try (Cursor c = resolver.query(uri("clip.mp4"), null, null, null, null)) {
            c.moveToFirst();
            // The cursor carries the display name and the size in bytes.
            assertEquals("clip.mp4", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // Through shareFile, the given video type reaches both the send intent and the provider.
        Intent send = share(f, "video/mp4").getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp4", send.getType());
        assertEquals("video/mp4", resolver.getType(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }
}
