/*
 * Tests the clip recorder against ShadowDeviceEncoder. start installs the fake encoder for one
 * frame size and a list of input color formats, and frames pushes timestamps and idles the encoder
 * looper. MagClip keeps the resulting packets in a ring, and export writes a file from that ring.
 * Since the muxer writes sample bytes as they are, a file's length divided by FRAME counts its
 * video frames when there is no sound. MagClip is static, so tearDown stops it after every test.
 */
package com.peldezo.magnitude;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEncoder.class)
public class MagClipTest {
    /**
     * 16 × 16 × 3 / 2 = 384 bytes, one 4:2:0 frame.
     */
    static final int W = 16, H = 16, FRAME = W * H * 3 / 2;
    // 25 fps: frame i is at i * 40 ms, so the encoder's keyframes fall on frames 0, 25, 50, ...
    static final long STEP = 40_000;

    final String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();

    @After
    public void tearDown() {
        MagClip.stop();
    }

    /**
     * Returns the input color format that start chose, or -1 when none of those offered is
     * accepted.
     */
    static int start(float keep, int... colorFormats) {
        ShadowDeviceEncoder.install(FRAME, colorFormats);
        int layout = MagClip.start(W, H, 25, 1_000_000, keep);
        MagClip.setSlot(0, ByteBuffer.allocateDirect(FRAME));
        return layout;
    }

    /** Pushes frames from..to-1 as the game does, one a game frame, each encoded before the next. */
    static void frames(int from, int to) {
        for (int i = from; i < to; i++) {
            MagClip.push(0, i * STEP);
            // Idles before the next push so the encoder's output enters the ring in order.
            shadowOf(MagClip.handler.getLooper()).idle();
        }
    }

    /** The number of video frames an export wrote: the muxer writes the samples' bytes. */
    long exported(String file) {
        assertEquals(path, file);
        return new File(file).length() / FRAME;
    }

    @Test
    public void recordsAndExportsTheLastSecondsFromAKeyframe() {
        assertEquals(COLOR_FormatYUV420SemiPlanar, start(10f, COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar));
        assertTrue(MagClip.ok());
        // At 40 ms apart, 90 frames put the last at 89 × 0.04 = 3.56 s. The export then holds
        // frames 25 through 89, 65 in all.
        frames(0, 90);
        // The last frame is at 3.56 s: 2 s back is 1.56 s, so the export starts at the keyframe at 1 s.
        assertEquals(65, exported(MagClip.export(path, 2f, null, 0, 0, 0)));
        MagClip.stop();
        assertFalse(MagClip.ok());
    }

    @Test
    public void ringEvictsWholeGroupsYetCoversKeep() {
        start(1.5f, COLOR_FormatYUV420SemiPlanar);
        frames(0, 100);
        // Keyframes at 0, 1, 2 and 3 s, the last frame at 3.96 s: the groups from 0 and 1 s go.
        MagClip.Packet first = MagClip.ring.peekFirst();
        assertTrue(first.key);
        assertEquals(2_000_000, first.pts);
        // 3.96 − 1.5 = 2.46 s lies in the group from 2 s, so that group stays whole: frames 50 to
        // 99, 50 packets.
        assertEquals(50, MagClip.ring.size());
    }

    @Test
    public void markSetsTheFloorThatExportsAndBestClipsStartFrom() {
        start(10f, COLOR_FormatYUV420SemiPlanar);
        frames(0, 40);
        MagClip.mark();
        frames(40, 80);
        // Frame 40 at 1.6 s became a keyframe and the floor: the keyframes at 0 and 1 s are out.
        assertEquals(40, exported(MagClip.export(path, 10f, null, 0, 0, 0)));
        // From 0 s the first keyframe allowed is 1.6 s later: too late.
        assertFalse(MagClip.keepBest(0, 3_000_000));
        // From 0.2 s, the floor keyframe at 1.6 s lies 1.4 s after the start, and the clip is
        // kept.
        assertTrue(MagClip.keepBest(200_000, 3_000_000));
    }

    @Test
    public void keepBestFreezesThirtyPacketsOrMoreUntilCleared() {
        start(2f, COLOR_FormatYUV420SemiPlanar);
        frames(0, 40);
        // 29 × STEP spans frames 0 through 29, which is 30 packets. One microsecond less covers
        // only 29 and is refused.
        assertFalse(MagClip.keepBest(0, 29 * STEP - 1));
        assertTrue(MagClip.keepBest(0, 29 * STEP));
        // The ring moves on and evicts the frozen frames; the best clip stays whole.
        frames(40, 150);
        // With the final true, the export takes the best clip rather than the ring.
        assertEquals(30, exported(MagClip.export(path, 10f, null, 0, 0, 0, true)));
        // After clearing, 5.96 − 2 = 3.96 s falls in the group from 3 s, so the ring holds frames
        // 75 to 149.
        MagClip.clearBest();
        // Without a best clip the ring is exported: from the keyframe at 3 s to 5.96 s.
        assertEquals(75, exported(MagClip.export(path, 10f, null, 0, 0, 0, true)));
    }

    @Test
    public void soundNeedsMoreThan1024PcmFrames() {
        start(10f, COLOR_FormatYUV420SemiPlanar);
        frames(0, 30);
        // 16-bit mono: two bytes a frame.
        MagClip.export(path, 10f, new byte[2 * 1024], 8000, 1, 0);
        // 1024 mono frames at two bytes each give no audio track, so the file holds video only.
        assertEquals(30 * FRAME, new File(path).length());
        MagClip.export(path, 10f, new byte[2 * 1025], 8000, 1, 0);
        // 1025 frames add sound, so the file grows past the video bytes.
        assertTrue(new File(path).length() > 30 * FRAME);
    }

    @Test
    public void exportAsyncRunsOneAtATimeAndHandsItsResultOnce() throws Exception {
        start(10f, COLOR_FormatYUV420SemiPlanar);
        frames(0, 30);
        assertTrue(MagClip.exportAsync(path, 10f, new byte[2 * 8000], 8000, 1, 0, false));
        // A second export started while one is running is refused.
        assertFalse(MagClip.exportAsync(path, 10f, null, 0, 0, 0, false));
        String r;
        while ((r = MagClip.poll()) == null) Thread.sleep(5);
        assertEquals(path, r);
        // poll hands each result over once and gives null afterwards.
        assertNull(MagClip.poll());

        start(10f, COLOR_FormatYUV420SemiPlanar);
        assertTrue(MagClip.exportAsync(path, 10f, null, 0, 0, 0, false));
        while ((r = MagClip.poll()) == null) Thread.sleep(5);
        // No frames follow the restart, so this export has nothing to write, and poll reports that
        // as an empty string. A null from poll only means the export is not finished, which the
        // loops above rely on.
        assertEquals("", r);
    }

    @Test
    public void startFallsBackToI420AndRefusesOtherInputs() {
        assertEquals(COLOR_FormatYUV420Planar, start(10f, COLOR_FormatYUV420Flexible, COLOR_FormatYUV420Planar));
        // Flexible alone is refused: start returns -1 and the recorder stays off.
        assertEquals(-1, start(10f, COLOR_FormatYUV420Flexible));
        assertFalse(MagClip.ok());
    }

    @Test
    public void framesBeforeStartOrFromAnEmptySlotAreIgnored() {
        MagClip.push(0, 0);
        MagClip.feed(0, 0);
        start(10f, COLOR_FormatYUV420SemiPlanar);
        // Export with nothing recorded returns null.
        assertNull(MagClip.export(path, 10f, null, 0, 0, 0));
        MagClip.push(1, 0);
        shadowOf(MagClip.handler.getLooper()).idle();
        // Slot 1 was never given a buffer, so the push adds nothing and the recorder keeps
        // running.
        assertTrue(MagClip.ring.isEmpty());
        assertTrue(MagClip.ok());
    }

    @Test
    public void publishAsCopiesTheFileIntoDownloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] data = {7, 8, 9};
        Files.write(new File(path).toPath(), data);
        // Robolectric's MediaStore refuses any video type under Download, which a device takes.
        String uri = MagClip.publishAs(activity, path, "clip.jpg", "image/jpeg");
        // publishAs returns a content URI string whose stream holds the copied bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
