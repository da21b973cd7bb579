/*
 * Immutable description of one track, compared by value over all twelve fields, so selections can
 * be found with contains against freshly built track arrays. Two public constructors take their
 * arguments in different orders and both feed one private constructor. Each public constructor
 * fills the one field it does not take with a default: null mimeType or 0 channels. The two shared
 * sentinels use id, groupIndex and trackIndex -1 and differ from each other only by type (3 for
 * captions, 2 for video).
 */
package app.player2;

import java.util.Objects;

/**
 * One selectable track of a media: type 1 audio, 2 video, 3 text. Compares by value, so tracks
 * built separately for the same media match.
 */
public final class MediaTrack2 {

    /** Selecting it turns captions off. */
    public static final MediaTrack2 DISABLE_CAPTIONS = new MediaTrack2(-1, 3, 0, 0, 0, null, null, null, 0, -1, -1);

    /** Selecting it gives quality back to the adaptive choice. */
    public static final MediaTrack2 AUTO_QUALITY = new MediaTrack2(-1, 2, 0, 0, 0, null, null, null, 0, -1, -1);

    /**
     * -1 only in the DISABLE_CAPTIONS and AUTO_QUALITY sentinels as built here.
     */
    public final int id;
    public final int type;
    public final int width;
    public final int height;
    public final int bitrate;
    public final String label;
    public final String language;
    public final String codec;
    public final String mimeType;
    public final int channelCount;
    public final int groupIndex;
    public final int trackIndex;

    /**
     * Argument order is label, language, codec; mimeType is left null. Java picks between the
     * overloads by parameter types: an int fifth argument selects this one, a String fifth
     * argument the other.
     */
    public MediaTrack2(int id, int type, int width, int height, int bitrate, String label, String language,
                       String codec, int channelCount, int groupIndex, int trackIndex) {
        this(id, type, width, height, null, codec, bitrate, language, label, channelCount, groupIndex, trackIndex);
    }

    /**
     * Argument order here is mimeType, codec, bitrate, then language before label; channelCount is
     * fixed at 0.
     */
    public MediaTrack2(int id, int type, int width, int height, String mimeType, String codec, int bitrate,
                       String language, String label, int groupIndex, int trackIndex) {
        this(id, type, width, height, mimeType, codec, bitrate, language, label, 0, groupIndex, trackIndex);
    }

    private MediaTrack2(int id, int type, int width, int height, String mimeType, String codec, int bitrate,
                        String language, String label, int channelCount, int groupIndex, int trackIndex) {
        this.id = id;
        this.type = type;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.codec = codec;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.channelCount = channelCount;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaTrack2)) return false;
        MediaTrack2 that = (MediaTrack2) o;
        // mimeType and channelCount take part too, so the same track built once through each
        // public constructor (null mimeType vs set, channels vs 0) does not match.
        return id == that.id && type == that.type && width == that.width && height == that.height
                && bitrate == that.bitrate && channelCount == that.channelCount
                && groupIndex == that.groupIndex && trackIndex == that.trackIndex
                && Objects.equals(label, that.label) && Objects.equals(language, that.language)
                && Objects.equals(codec, that.codec) && Objects.equals(mimeType, that.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, width, height, bitrate, label, language, codec, mimeType, channelCount,
                groupIndex, trackIndex);
    }

    @Override
    public String toString() {
        // Leaves out codec, mimeType, channelCount and the group and track indexes, so two unequal
        // tracks can print alike.
        return "MediaTrack2{id=" + id + ", type=" + type + ", " + width + "x" + height + ", bitrate=" + bitrate
                + ", language=" + language + ", label=" + label + "}";
    }
}
