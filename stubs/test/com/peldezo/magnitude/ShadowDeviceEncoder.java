/*
 * Fakes an encoder's keyframe flags on top of Robolectric's MediaCodec shadow.
 */
package com.peldezo.magnitude;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;

/**
 * Stand-in for a device's H.264 encoder, for the tests and the example: a Robolectric shadow of
 * MediaCodec. Robolectric's codec copies each input's flags to its output, so it would never
 * give a keyframe; this one marks one on the first frame of a codec configured with
 * KEY_I_FRAME_INTERVAL, then every interval of presentation time, and on the first frame queued
 * after a PARAMETER_KEY_REQUEST_SYNC_FRAME request. Its "encoding" copies the frame.
 * Other codecs (AAC) pass as Robolectric has them.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceEncoder extends ShadowMediaCodec {
    private boolean syncRequested;
    private long lastKeyUs = Long.MIN_VALUE;

    /** Sets up the device's only H.264 encoder, taking frames of up to frameBytes, offering colorFormats. */
    public static void install(int frameBytes, int... colorFormats) {
        ShadowMediaCodecList.reset();
        addEncoder(MagClip.MIME, new CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MagClip.MIME);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        // Every other key, such as a bitrate change, is dropped here, whereas MediaCodec passes it
        // to the codec.
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            syncRequested = true;
        }
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long ptsUs, int flags) {
        MediaFormat f = getInputFormat();
        if (size > 0 && f != null && f.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            long intervalUs = (long) (f.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue() * 1e6);
            if (syncRequested || lastKeyUs == Long.MIN_VALUE || ptsUs - lastKeyUs >= intervalUs) {
                syncRequested = false;
                lastKeyUs = ptsUs;
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
        }
        super.native_queueInputBuffer(index, offset, size, ptsUs, flags);
    }
}
