package example;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part of playback under Robolectric: decoders for the media the example plays
 * (H.264 video, AAC audio), given to Robolectric's MediaCodec shadows. The video decoder passes
 * samples through and the audio decoder gives one AAC frame (1024 samples) of 16-bit silence per
 * sample: no picture or sound is made.
 */
public final class Decoders {

    private Decoders() {
    }

    public static void install() {
        // media3 keeps the decoders it found per process: a lookup made before these were added
        // (another test, another player) must not hide them
        MediaCodecUtil.clearDecoderInfoCache();
        // Input and output buffers are both 150 000 bytes and each input sample is copied whole
        // into the output, so a sample must fit in that size. Baseline and High are offered up to
        // level 6.2, and the only colour format is flexible YUV 4:2:0.
        add("video/avc", 150_000, (in, out) -> out.put(in), new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline,
                CodecProfileLevel.AVCLevel62), level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62)}, new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        // AAC-LC is offered with level 0. There are no colour formats, since this is audio.
        add("audio/mp4a-latm", 100_000, (in, out) -> {
            // Moving the position to the limit marks the whole input sample as read.
            in.position(in.limit());
            // One frame of silence: 1024 samples × 2 bytes = 2048 zero bytes for every input
            // sample.
            out.put(new byte[2 * 1024]);
        }, new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)}, new int[0]);
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static void add(String mimeType, int bufferSize, ShadowMediaCodec.CodecConfig.Codec codec,
                            CodecProfileLevel[] levels, int[] colorFormats) {
        // The name is built from the mime type, for example "example.decoder.video/avc". The same
        // name joins the codec list entry to the shadow decoder.
        String name = "example.decoder." + mimeType;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(levels)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        // The input and output buffers get the same size.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, codec));
    }
}
