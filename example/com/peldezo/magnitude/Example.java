/*
 * Drives the plug-in end to end as the game would. One ComponentActivity is built and resumed,
 * then haptics, back handling, consent, clip recording and export, sharing, integrity and review
 * are called in turn, and their results are printed. Messages to Unity build up in one log for the
 * whole test, so unity() keeps a running index and prints only what arrived since its last call.
 * Work that runs later is finished by idling the main looper or the encoder handler's looper, or
 * by polling with MagPlayTest.await.
 */
package com.peldezo.magnitude;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.net.Uri;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/**
 * The example: plays Unity's part under Robolectric. It creates the game's activity, calls the
 * plug-in's entry points as the game does, and prints what each returns and every message that
 * Unity receives. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEncoder.class)
public class Example {
    /**
     * Count of Unity messages already printed. It only grows, because the log is never cleared
     * during the test.
     */
    private int seen;

    /** Prints the messages that Unity has received since the last call. */
    private void unity() {
        List<String> sent = MagConsentTest.unity();
        for (; seen < sent.size(); seen++) System.out.println("  Unity received " + sent.get(seen));
    }

    @Test
    public void run() throws Exception {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();

        MagHaptics.init(activity);
        MagHaptics.impact(1, 0.8f);
        System.out.println("MagHaptics.describe() = " + MagHaptics.describe());

        MagBack.start(activity, "Game");
        // Idles the main looper so that whatever start posted has run before back is pressed.
        ShadowLooper.idleMainLooper();
        System.out.println("back pressed");
        activity.onBackPressed();
        unity();

        System.out.println("MagConsent.gather() with the EEA debug geography");
        MagConsent.gather(activity, "Game", true, "");
        unity();
        System.out.println("MagConsent.status() = " + MagConsent.status(activity)
                + ", canRequestAds() = " + MagConsent.canRequestAds(activity));

        // The device's encoder takes NV12 frames.
        int w = 64, h = 36, fps = 30, frame = w * h * 3 / 2;
        // One 64 by 36 frame in 4:2:0 is 64 × 36 × 3 / 2 = 3456 bytes, the size the fake encoder
        // takes and the slot buffer holds.
        ShadowDeviceEncoder.install(frame, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        System.out.println("MagClip.start() = " + MagClip.start(w, h, fps, 2_000_000, 10f));
        MagClip.setSlot(0, ByteBuffer.allocateDirect(frame));
        // Three seconds at 30 fps, with timestamps in microseconds 33,333 apart. The encoder
        // looper is idled so each frame is encoded before the next is pushed.
        for (int i = 0; i < 3 * fps; i++) {
            MagClip.push(0, i * 1_000_000L / fps);
            shadowOf(MagClip.handler.getLooper()).idle();
        }
        // Three seconds of silent 16-bit mono at 44,100 Hz, two bytes a sample, to go with the
        // last 2 s of video.
        byte[] pcm = new byte[3 * 44100 * 2];
        String clip = new File(MagShare.dir(activity), "clip.mp4").getPath();
        String exported = MagClip.export(clip, 2f, pcm, 44100, 1, 0);
        System.out.println("MagClip.export() = " + exported + " (" + new File(clip).length() + " bytes)");
        MagClip.stop();

        File shot = new File(MagShare.dir(activity), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        MagShare.share(activity, shot.getPath(), "My score", "Share");
        ShadowLooper.idleMainLooper();
        // The activity started a chooser, and the send intent it wraps carries the shared file's
        // URI and type.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("MagShare.share() opened the share sheet with "
                + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) + " as " + send.getType()
                + "; MagShare.chosen() = " + MagShare.chosen());

        // A one-element array lets the anonymous callback store a result that the test thread can
        // read.
        String[] integrity = {null};
        MagIntegrity.request(activity, "example-nonce-0123456789", 0L, new MagIntegrity.Done() {
            public void ok(String token) { integrity[0] = "ok: " + token; }
            public void failed(String error) { integrity[0] = "failed: " + error; }
        });
        MagPlayTest.await(() -> integrity[0] != null);
        System.out.println("MagIntegrity.request() " + integrity[0]);

        MagReview.ask(activity);
        MagPlayTest.await(() -> !ShadowLog.getLogsForTag("MagReview").isEmpty());
        System.out.println("MagReview.ask() logged " + ShadowLog.getLogsForTag("MagReview").get(0).msg);
        unity();
    }
}
