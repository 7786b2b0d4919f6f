package com.peldezo.magnitude;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

public final class MagClip {
    // Encodes frames handed over in YUV buffers to H.264 and keeps the newest
    // seconds as a ring of packets, which can be exported as an MP4.

    static final String TAG = "MagClip";
    static final String MIME = "video/avc";

    /**
     * Slot indices run from 0 to 7. setSlot and push with any other index fail.
     */
    static final ByteBuffer[] slots = new ByteBuffer[8];

    /**
     * Long.MIN_VALUE means no floor. Otherwise, exports of the ring start only at keyframes at or
     * after this time.
     */
    static volatile long floorUs = Long.MIN_VALUE;

    static volatile boolean broken;

    static MediaCodec codec;
    static HandlerThread thread;
    static Handler handler;
    static int width;
    static int height;
    static int layout;
    static int fed;
    static int dropped;

    // Indices of the input buffers the encoder has handed back.
    static final ArrayDeque<Integer> inputs = new ArrayDeque<>();

    // Encoded packets keep only the newest seconds of the game.
    static final class Packet {
        final byte[] data;
        final long pts;
        final boolean key;

        Packet(byte[] data, long pts, boolean key) {
            this.data = data;
            this.pts = pts;
            this.key = key;
        }
    }

    static MediaFormat format;
    static final ArrayDeque<Packet> ring = new ArrayDeque<>();
    static long keepUs;
    static volatile boolean wantKey;

    /**
     * Returns the chosen input color format, or -1. It always begins with stop(), so restarting
     * discards the ring and the best clip.
     */
    public static int start(int w, int h, int fps, int bitRate, float keep) {
        try {
            stop();
            broken = false;
            wantKey = false;
            floorUs = Long.MIN_VALUE;
            width = w;
            height = h;
            // Seconds to microseconds, e.g. keep 10.5 gives 10,500,000.
            keepUs = (long) (keep * 1e6);
            codec = MediaCodec.createEncoderByType(MIME);
            // prefer NV12 input, fall back to I420, refuse anything else
            MediaCodecInfo.CodecCapabilities caps =
                    codec.getCodecInfo().getCapabilitiesForType(MIME);
            layout = -1;
            for (int c : caps.colorFormats)
                if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    layout = c;
            if (layout < 0)
                for (int c : caps.colorFormats)
                    if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                        layout = c;
            if (layout < 0) {
                Log.w(TAG, "no NV12 or I420 input on " + codec.getName());
                codec.release();
                codec = null;
                return -1;
            }
            MediaFormat f = MediaFormat.createVideoFormat(MIME, w, h);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, layout);
            f.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // a keyframe every second
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            f.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
            f.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            f.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
            thread = new HandlerThread("MagClip");
            thread.start();
            handler = new Handler(thread.getLooper());
            // the encoder runs asynchronously, its callbacks on our own handler thread
            codec.setCallback(new MediaCodec.Callback() {
                public void onInputBufferAvailable(MediaCodec c, int i) {
                    inputs.add(i);
                }

                public void onOutputBufferAvailable(MediaCodec c, int i, MediaCodec.BufferInfo info) {
                    try {
                        // Config buffers are skipped. The muxer takes them from the format
                        // captured in onOutputFormatChanged.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                && info.size > 0) {
                            ByteBuffer b = c.getOutputBuffer(i);
                            byte[] data = new byte[info.size];
                            b.position(info.offset);
                            b.get(data, 0, info.size);
                            add(new Packet(data, info.presentationTimeUs,
                                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "output", e);
                    } finally {
                        // In finally, so a failed copy still hands the buffer back to the encoder.
                        c.releaseOutputBuffer(i, false);
                    }
                }

                public void onOutputFormatChanged(MediaCodec c, MediaFormat f) {
                    // Under the ring lock so keepBest and export read format together with the
                    // packets.
                    synchronized (ring) {
                        format = f;
                    }
                }

                public void onError(MediaCodec c, MediaCodec.CodecException e) {
                    Log.w(TAG, "encoder error", e);
                    // only a non-transient error marks the encoder broken
                    if (!e.isTransient()) broken = true;
                }
            }, handler);
            // For asynchronous mode, setCallback has to come before configure.
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            Log.i(TAG, "started " + codec.getName() + " " + w + "x" + h + " @"
                    + fps + " " + (bitRate / 1000) + " kbps, input " + layout);
            return layout;
        } catch (Exception e) {
            Log.w(TAG, "start failed", e);
            stop();
            return -1;
        }
    }

    /** Registers the buffer a frame is read from for the given slot. */
    public static void setSlot(int i, ByteBuffer b) {
        slots[i] = b;
    }

    /** The next fed frame requests a keyframe and becomes the earliest point an export may start. */
    public static void mark() {
        wantKey = true;
    }

    public static boolean ok() {
        return codec != null && !broken;
    }

    /** Queues the frame in the given slot for encoding on the encoder's handler thread. */
    public static void push(int slot, long ptsUs) {
        Handler h = handler;
        if (h != null) h.post(() -> feed(slot, ptsUs));
    }

    static void feed(int slot, long ptsUs) {
        // Frames are ignored before start, after a fatal error, or for an empty slot. Only a
        // missing input buffer counts as dropped.
        if (codec == null || broken || slots[slot] == null) return;
        Integer in = inputs.poll();
        if (in == null) {
            dropped++;
            return; // no free input buffer, the frame is dropped
        }
        try {
            // one 4:2:0 frame with 8 bits per sample
            int yuvBytes = width * height * 3 / 2;
            ByteBuffer dst = codec.getInputBuffer(in);
            if (dst == null || dst.capacity() < yuvBytes) {
                // The index was already taken from inputs, so it is queued back empty to return it
                // to the encoder.
                codec.queueInputBuffer(in, 0, 0, ptsUs, 0);
                dropped++;
                return;
            }
            // A duplicate leaves the slot buffer's position and limit alone. clear() then reads
            // from offset 0 whatever position the caller left.
            ByteBuffer src = slots[slot].duplicate();
            src.clear();
            src.limit(yuvBytes);
            dst.clear();
            dst.put(src);
            if (wantKey) {
                wantKey = false;
                // The floor is this frame's time, so exports cannot start on a keyframe from
                // before the mark.
                floorUs = ptsUs;
                try {
                    Bundle b = new Bundle();
                    b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    codec.setParameters(b);
                } catch (Exception e) {
                    Log.w(TAG, "sync frame", e);
                }
            }
            codec.queueInputBuffer(in, 0, yuvBytes, ptsUs, 0);
            if ((++fed % 300) == 0)
                Log.i(TAG, "frames " + fed + ", dropped " + dropped
                        + ", kept " + ring.size() + " packets");
        } catch (Exception e) {
            Log.w(TAG, "feed", e);
            // Any failure here stops all further feeding until the next start.
            broken = true;
        }
    }

    /**
     * Runs on the encoder thread. Example with keep 10 s, keyframes every second and a new packet
     * at 12.2 s: groups before 2 s are dropped, because the keyframes at 1 s and 2 s are at or
     * before 2.2 s. The ring then starts at 2 s and still covers the full 10 s.
     */
    static void add(Packet p) {
        synchronized (ring) {
            ring.add(p);
            // evict whole groups of pictures while the second keyframe is
            // still older than the time to keep
            while (true) {
                Packet key = null;
                boolean after = false;
                for (Packet q : ring) {
                    if (!q.key) continue;
                    if (after) {
                        key = q;
                        break;
                    }
                    after = true;
                }
                if (key == null || key.pts > p.pts - keepUs) break;
                while (ring.peekFirst() != key) ring.pollFirst();
            }
        }
    }

    /**
     * The last keyframe at or before atUs, or else the first one after it,
     * counting only keyframes from floorAt onward.
     */
    static int startAt(ArrayList<Packet> list, long atUs, long floorAt) {
        // Example with keyframes at 0, 1 and 2 s: atUs 1.5 s picks 1 s, and atUs -1 s picks 0 s.
        // The result is -1 when no keyframe is at or after floorAt.
        int best = -1;
        for (int i = 0; i < list.size(); i++) {
            Packet p = list.get(i);
            if (!p.key || p.pts < floorAt) continue;
            if (p.pts > atUs) return best < 0 ? i : best;
            best = i;
        }
        return best;
    }

    /**
     * Freezes the packets from the keyframe at atUs up to lastUs as the best
     * clip, if there are at least 30 of them.
     */
    public static boolean keepBest(long atUs, long lastUs) {
        synchronized (ring) {
            ArrayList<Packet> list = new ArrayList<>(ring);
            int start = startAt(list, atUs, floorUs);
            // a keyframe more than 1.5 s after the moment is too late
            if (start < 0 || format == null
                    || list.get(start).pts > atUs + 1_500_000) return false;
            ArrayList<Packet> sel = new ArrayList<>();
            for (int i = start; i < list.size() && list.get(i).pts <= lastUs; i++)
                sel.add(list.get(i));
            // 30 packets is one second at 30 fps.
            if (sel.size() < 30) return false;
            // A separate copy, so later eviction from the ring leaves the best clip intact.
            best = sel;
            bestFormat = format;
            return true;
        }
    }

    static ArrayList<Packet> best;
    static MediaFormat bestFormat;

    public static void clearBest() {
        synchronized (ring) {
            best = null;
            bestFormat = null;
        }
    }

    /** Exports the last keep seconds of the ring, see the overload below. */
    public static String export(String path, float keep, byte[] pcm, int rate, int chans,
                                long pcmStartUs) {
        return export(path, keep, pcm, rate, chans, pcmStartUs, false);
    }

    /**
     * Muxes the last keep seconds of the ring, or the frozen best clip, from a
     * keyframe on into an MP4 at path. When the 16-bit PCM covers enough of
     * the clip it is encoded to AAC and added as a second track. Returns the
     * path, or null if nothing was written.
     */
    public static String export(String path, float keep, byte[] pcm, int rate, int chans,
                                long pcmStartUs, boolean best) {
        ArrayList<Packet> list;
        MediaFormat f;
        // Only the snapshot is taken under the lock. Encoding and muxing run outside it, so add()
        // on the encoder thread is not held up.
        synchronized (ring) {
            if (best && MagClip.best != null) {
                list = new ArrayList<>(MagClip.best);
                f = bestFormat;
            } else {
                list = new ArrayList<>(ring);
                f = format;
            }
        }
        if (f == null || list.isEmpty()) return null;
        long lastUs = list.get(list.size() - 1).pts;
        // the best clip is taken whole, otherwise the last keep seconds
        long cutUs = best ? list.get(0).pts : lastUs - (long) (keep * 1e6);
        // The best clip already had the floor applied in keepBest.
        int start = startAt(list, cutUs, best ? Long.MIN_VALUE : floorUs);
        if (start < 0) return null; // no usable keyframe

        long firstUs = list.get(start).pts;
        MediaMuxer m = null;
        try {
            ArrayList<Packet> audio = null;
            MediaFormat af = null;
            if (pcm != null && pcm.length > 0 && rate > 0 && chans > 0) {
                // PCM frame offsets of the first and last video frame, plus rate / 30 extra
                // frames. E.g. at 48 kHz with the video starting 0.5 s into the PCM, fromFrame is
                // 24,000, which is 96,000 bytes in stereo. Both byte counts are clamped to the
                // array.
                long fromFrame = Math.max(0L, (firstUs - pcmStartUs) * rate / 1_000_000L);
                long toFrame = Math.max(0L, (lastUs - Math.max(firstUs, pcmStartUs)) * rate / 1_000_000L
                        + rate / 30);
                int a = (int) Math.min(pcm.length, fromFrame * chans * 2);
                int b = (int) Math.min(pcm.length - a, toFrame * chans * 2);
                // More than 1024 sample frames are needed, about 21 ms at 48 kHz. Otherwise the
                // clip has no sound.
                if (b > chans * 2048) {
                    MediaFormat[] out = {null};
                    audio = aac(pcm, a, b, rate, chans, out);
                    af = out[0];
                    // PCM that starts after the first video frame is delayed to match
                    long gapUs = Math.max(0L, pcmStartUs - firstUs);
                    if (gapUs > 0) {
                        ArrayList<Packet> shifted = new ArrayList<>();
                        for (Packet pk : audio)
                            shifted.add(new Packet(pk.data, pk.pts + gapUs, pk.key));
                        audio = shifted;
                    }
                }
            }

            m = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int vt = m.addTrack(f);
            // The audio track exists only if the AAC encoder reported an output format.
            int at = (audio != null && af != null) ? m.addTrack(af) : -1;
            m.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int ai = 0;
            for (int i = start; i < list.size(); i++) {
                Packet p = list.get(i);
                // Video times are rebased so the starting keyframe is at 0.
                long us = p.pts - firstUs;
                // Audio packets due by this video time are written first, keeping both tracks in
                // time order.
                while (at >= 0 && ai < audio.size() && audio.get(ai).pts <= us) {
                    Packet ap = audio.get(ai++);
                    info.set(0, ap.data.length, ap.pts, 0);
                    m.writeSampleData(at, ByteBuffer.wrap(ap.data), info);
                }
                info.set(0, p.data.length, us,
                        p.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                m.writeSampleData(vt, ByteBuffer.wrap(p.data), info);
            }
            // Audio that runs past the last video frame.
            while (at >= 0 && ai < audio.size()) {
                Packet ap = audio.get(ai++);
                info.set(0, ap.data.length, ap.pts, 0);
                m.writeSampleData(at, ByteBuffer.wrap(ap.data), info);
            }
            m.stop();
            Log.i(TAG, "exported " + (best ? "the best " : "the last ")
                    + (list.size() - start) + " frames, "
                    + ((lastUs - firstUs) / 1000) + " ms"
                    + (at >= 0 ? ", with sound" : ", no sound") + " to " + path);
            return path;
        } catch (Exception e) {
            Log.w(TAG, "export failed", e);
            return null;
        } finally {
            // Errors from release are swallowed so they cannot replace the result already chosen.
            if (m != null) try {
                m.release();
            } catch (Exception e) {
            }
        }
    }

    static volatile boolean exporting;
    static volatile String exportResult;

    public static boolean exportAsync(String path, float keep, byte[] pcm, int rate,
                                      int chans, long pcmStartUs, boolean best) {
        // One export at a time. Returns false while one is running.
        if (exporting) return false;
        exporting = true;
        exportResult = null;
        new Thread(() -> {
            String r = null;
            try {
                r = export(path, keep, pcm, rate, chans, pcmStartUs, best);
            } finally {
                // "" tells the caller the export finished without a file, unlike null for still
                // running.
                exportResult = r != null ? r : "";
                exporting = false;
            }
        }, "MagClipExport").start();
        return true;
    }

    /** null until an export finishes, then its path once, or "" if nothing was saved. */
    public static String poll() {
        // Each result is handed out once. The next poll returns null again.
        String r = exportResult;
        if (r != null) exportResult = null;
        return r;
    }

    // Copies a file into the user's Downloads/Magnitude folder via MediaStore.

    public static String publish(Activity a, String src, String name) {
        return publishAs(a, src, name, "video/mp4");
    }

    public static String publishAs(Activity a, String src, String name, String mime) {
        try {
            ContentResolver cr = a.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Magnitude");
            // The entry stays hidden from other apps until the copy is done and IS_PENDING is
            // cleared below.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) return null;
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(uri)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception e) {
                // A failed copy removes its pending entry, so no hidden partial file stays behind.
                cr.delete(uri, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(uri, v, null, null);
            return uri.toString();
        } catch (Exception e) {
            Log.w(TAG, "publish failed", e);
            return null;
        }
    }

    /**
     * Encodes length bytes of 16-bit PCM starting at from into AAC packets;
     * the encoder's output format is stored in out[0].
     */
    static ArrayList<Packet> aac(byte[] pcm, int from, int length, int rate, int chans,
                                 MediaFormat[] out) throws Exception {
        MediaFormat f = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, rate, chans);
        f.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        ArrayList<Packet> ps = new ArrayList<>();
        try {
            c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            c.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean fed = false;
            boolean eos = false;
            int end = from + length;
            int pos = from;
            long deadline = System.nanoTime() + 8_000_000_000L; // give up after eight seconds

            while (!eos) {
                if (System.nanoTime() > deadline) throw new Exception("AAC: no end of stream");
                // feed PCM until no input buffer is free or the end of stream is queued
                while (!fed) {
                    // Each dequeue waits 1 ms.
                    int in = c.dequeueInputBuffer(1000);
                    if (in < 0) break;
                    ByteBuffer ib = c.getInputBuffer(in);
                    ib.clear();
                    int n = Math.min(ib.remaining(), end - pos);
                    // Only whole sample frames are fed, e.g. multiples of 4 bytes for 16-bit
                    // stereo.
                    n -= n % (chans * 2);
                    // Time from the frames already fed, e.g. 96,000 stereo bytes at 48 kHz is
                    // 24,000 frames, which is 500,000 µs.
                    long ptsUs = (pos - from) / (chans * 2) * 1_000_000L / rate;
                    // Once all PCM is fed, the empty buffer carries end of stream.
                    if (n <= 0) {
                        c.queueInputBuffer(in, 0, 0, ptsUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        fed = true;
                    } else {
                        ib.put(pcm, pos, n);
                        c.queueInputBuffer(in, 0, n, ptsUs, 0);
                        pos += n;
                    }
                }
                // Waits 10 ms only after end of stream is queued. Before that it polls without
                // blocking, so feeding keeps going.
                int oi = c.dequeueOutputBuffer(info, fed ? 10_000 : 0);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    out[0] = c.getOutputFormat();
                } else if (oi >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && info.size > 0) {
                        ByteBuffer b = c.getOutputBuffer(oi);
                        byte[] data = new byte[info.size];
                        b.position(info.offset);
                        b.get(data, 0, info.size);
                        // Every AAC packet is marked as a sync sample.
                        ps.add(new Packet(data, info.presentationTimeUs, true));
                    }
                    c.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) eos = true;
                }
            }
            c.stop();
        } finally {
            c.release();
        }
        return ps;
    }

    public static void stop() {
        try {
            if (codec != null) {
                try {
                    codec.stop();
                } finally {
                    // Released even when stop throws, so the native encoder is not leaked.
                    codec.release();
                }
            }
        } catch (Exception ignored) {
        }
        // Cleared even if stop or release threw, so ok() turns false.
        codec = null;
        if (thread != null) {
            thread.quitSafely();
            try {
                // Frames still queued run out first, so no old feed touches inputs or the next
                // encoder.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        handler = null;
        // Buffer indices belong to the released encoder and must not reach a new one.
        inputs.clear();
        synchronized (ring) {
            ring.clear();
            format = null;
            // The frozen best clip is dropped too, not only the ring.
            best = null;
            bestFormat = null;
        }
    }
}
