/*
 * Holds a set of video playback options and carries it across Android Parcels. Instances come from
 * three places: createChecked, which validates the token and encodes the video id;
 * createUnchecked, which takes both as given; and Builder.build. All three end in the private
 * field constructor, which rejects bad time ranges, and toBuilder copies an instance back into a
 * Builder for edits. The Parcel constructor and writeToParcel must keep the same field order.
 * equals and hashCode compare by field values.
 */
package app.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import threading.ThreadChecker;
import app.vdo.util.VdoUtils;

/**
 * Playback configuration.
 *
 * @see Builder
 * @see #createChecked(String, String)
 * @see #createUnchecked(String, String)
 * @see #toBuilder()
 */
public final class MediaSource implements Parcelable {

    /**
     * CREATOR is the hook Android uses to rebuild instances from a Parcel, and it delegates to the
     * private Parcel constructor.
     */
    public static final Creator<MediaSource> CREATOR = new Creator<MediaSource>() {

        @Override
        public MediaSource createFromParcel(Parcel source) {
            return new MediaSource(source);
        }

        @Override
        public MediaSource[] newArray(int size) {
            return new MediaSource[size];
        }
    };

    public final String token;
    public final String rawToken;
    public final String videoId;
    public final String clientId;
    public final boolean muted;
    public final String origin;
    public final int startTime;
    public final int endTime;
    public final int position;
    public final boolean showControls;
    public final boolean showInfo;
    public final boolean relatedVideos;
    public final int quality;
    public final int bufferSize;
    public final String[] captionLanguages;
    public final boolean privacyEnhanced;
    public final boolean allowFullscreen;
    public final boolean keyboardControls;
    public final String theme;
    public final String legacyTheme;
    public final boolean deferCaptions;

    /**
     * Unlike the other fields, extras is not final and is not copied, so the map can be replaced
     * or changed after construction.
     */
    public HashMap<String, Object> extras;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving, adding or removing one
     * read without the matching write shifts every later value. Booleans travel as ints, so any
     * non-zero value reads back as true.
     */
    private MediaSource(Parcel parcel) {
        token = parcel.readString();
        rawToken = parcel.readString();
        videoId = parcel.readString();
        clientId = parcel.readString();
        muted = parcel.readInt() != 0;
        origin = parcel.readString();
        startTime = parcel.readInt();
        endTime = parcel.readInt();
        position = parcel.readInt();
        showControls = parcel.readInt() != 0;
        showInfo = parcel.readInt() != 0;
        relatedVideos = parcel.readInt() != 0;
        quality = parcel.readInt();
        bufferSize = parcel.readInt();
        // createStringArray can return null, which is turned into an empty array so
        // captionLanguages is not null on this path.
        String[] cc = parcel.createStringArray();
        captionLanguages = cc != null ? cc : new String[0];
        privacyEnhanced = parcel.readInt() != 0;
        allowFullscreen = parcel.readInt() != 0;
        keyboardControls = parcel.readInt() != 0;

        theme = parcel.readString();
        legacyTheme = parcel.readString();
        // extras comes back through Java serialization, so each value put in the map must be
        // Serializable to survive the round trip.
        extras = (HashMap<String,Object>) parcel.readSerializable();
        deferCaptions = parcel.readInt() != 0;
    }

    private MediaSource(
            String token, String videoId, String clientId, boolean muted,
            String origin, int startTime, int endTime, int position,
            boolean showControls, boolean showInfo, boolean relatedVideos, int quality, int bufferSize, String[] captionLanguages,
            boolean privacyEnhanced, boolean allowFullscreen, boolean keyboardControls, String theme, HashMap<String, Object> extras,
            boolean deferCaptions
    ) {
        // Enforces 0 <= startTime < endTime with endTime > 0. For example, the defaults of start 0
        // and end Integer.MAX_VALUE pass, while setTimeRange(5, 5) or setTimeRange(-1, 10) makes
        // build throw IllegalArgumentException.
        if ((startTime < 0) || (endTime <= 0) || (startTime >= endTime)) {
            throw new IllegalArgumentException();
        }
        this.token = token;
        // On this path rawToken is taken from token and legacyTheme from theme, so each pair holds
        // the same value.
        this.rawToken = token;
        this.videoId = videoId;
        this.clientId = clientId;
        this.muted = muted;
        this.origin = origin;

        this.startTime = startTime;
        this.endTime = endTime;
        this.position = position;

        this.showControls = showControls;
        this.showInfo = showInfo;

        this.relatedVideos = relatedVideos;
        this.quality = quality;

        this.bufferSize = bufferSize;
        // captionLanguages and extras are stored as given, without copying, so later changes to
        // the caller's array or map show through.
        this.captionLanguages = captionLanguages;
        this.privacyEnhanced = privacyEnhanced;

        this.allowFullscreen = allowFullscreen;
        this.keyboardControls = keyboardControls;

        this.theme = theme;
        this.legacyTheme = theme;

        this.extras = extras;
        this.deferCaptions = deferCaptions;
    }

    /**
     * @deprecated Does not validate the token or the video id.
     * <p>See {@link #createChecked(String, String)} for alternative.
     */
    @Deprecated
    public static MediaSource createUnchecked(String token, String videoId) {
        // Uses the same defaults as Builder except position, which is 0 here instead of
        // Integer.MIN_VALUE.
        return new MediaSource(
                token, videoId, null, false,
                null, 0, Integer.MAX_VALUE,
                0, true, false,
                false, Integer.MAX_VALUE, 0, new String[0],
                false, true, false, null, new HashMap<String, Object>(),
                false
        );
    }

    @SuppressWarnings("unused")
    public static MediaSource createChecked(String token, String videoId) {
        String vId;
        // The token is checked with VdoUtils.isJwtToken before the video id is touched, so a bad
        // token is reported even when the id is also bad.
        if (!VdoUtils.isJwtToken(token)) {
            throw new IllegalArgumentException("token is not in required format");
        }
        // Any exception from encodeVideoId becomes an IllegalArgumentException, so callers see one
        // failure type for a malformed id. The stored videoId is the encoded form, not the
        // argument.
        try {
            vId = VdoUtils.encodeVideoId(videoId);

        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }

        // Matches the Builder defaults, including position Integer.MIN_VALUE, and differs from
        // createUnchecked only in position and in the checked token and encoded id.
        return new MediaSource(
                token, vId, null, false,
                null, 0, Integer.MAX_VALUE,
                Integer.MIN_VALUE, true, false,
                false, Integer.MAX_VALUE, 0, new String[0],
                false, true,
                false, null, new HashMap<String, Object>(),
                false
        );
    }

    /**
     * Returns a Builder seeded from this instance. The caption array is copied, but the extras map
     * is assigned by reference, so a MediaSource built from it holds the very same map as this
     * one.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof keeps equality symmetric.
        if ((o == null) || (getClass() != o.getClass())) return false;
        MediaSource that = (MediaSource) o;
        // Compares the fields one by one. captionLanguages is compared by content with
        // Arrays.equals, so instances holding distinct but equal arrays are equal.
        return
                muted == that.muted
                        && (VdoUtils.objectsEqual(token, that.token))
                        && (VdoUtils.objectsEqual(rawToken, that.rawToken))
                        && (VdoUtils.objectsEqual(videoId, that.videoId))
                        && (VdoUtils.objectsEqual(clientId, that.clientId))
                        && (VdoUtils.objectsEqual(origin, that.origin))
                        && startTime == that.startTime
                        && endTime == that.endTime
                        && position == that.position
                        && showControls == that.showControls
                        && showInfo == that.showInfo
                        && relatedVideos == that.relatedVideos
                        && quality == that.quality
                        && bufferSize == that.bufferSize
                        && Arrays.equals(captionLanguages, that.captionLanguages)
                        && privacyEnhanced == that.privacyEnhanced
                        && allowFullscreen == that.allowFullscreen
                        && keyboardControls == that.keyboardControls
                        && deferCaptions == that.deferCaptions

                        && extras.equals(that.extras)
                        && (VdoUtils.objectsEqual(theme, that.theme));
    }

    @Override
    public int hashCode() {
        // Array content is added through Arrays.hashCode instead of being passed to Objects.hash.
        // Objects.hash would hash the array by identity and so disagree with the content-based
        // comparison in equals.
        return
                31 * Objects.hash(
                        token, rawToken, videoId, clientId,
                        muted, origin,
                        startTime, endTime, position,
                        showControls, showInfo, relatedVideos,
                        quality, bufferSize, privacyEnhanced,
                        allowFullscreen, keyboardControls, deferCaptions,

                        extras,
                        theme, legacyTheme
                )
                        + Arrays.hashCode(captionLanguages);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format read back by the Parcel constructor, so both lists
        // must change together.
        dest.writeString(token);
        dest.writeString(rawToken);
        dest.writeString(videoId);
        dest.writeString(clientId);
        dest.writeInt(muted ? 1 : 0);
        dest.writeString(origin);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(position);
        dest.writeInt(showControls ? 1 : 0);
        dest.writeInt(showInfo ? 1 : 0);
        dest.writeInt(relatedVideos ? 1 : 0);
        dest.writeInt(quality);
        dest.writeInt(bufferSize);
        dest.writeStringArray(captionLanguages);
        dest.writeInt(privacyEnhanced ? 1 : 0);
        dest.writeInt(allowFullscreen ? 1 : 0);
        dest.writeInt(keyboardControls ? 1 : 0);

        dest.writeString(theme);
        dest.writeString(legacyTheme);
        // writeSerializable serializes the whole map, so a value that is not Serializable makes
        // this call fail.
        dest.writeSerializable(extras);
        dest.writeInt(deferCaptions ? 1 : 0);
    }

    /**
     * Builder for {@link MediaSource}.
     *
     * @see #build()
     */
    public static class Builder {

        private String token;
        private String rawToken;
        private String videoId;
        private String clientId;
        private boolean muted;
        private String origin;
        /**
         * The default start of 0 and end of Integer.MAX_VALUE already satisfy the range check in
         * the field constructor, so an untouched Builder builds without error.
         */
        private int startTime = 0;
        private int endTime = Integer.MAX_VALUE;
        /**
         * Integer.MIN_VALUE stays as the position when setPosition is never called. createChecked
         * uses the same value.
         */
        private int position = Integer.MIN_VALUE;
        private boolean showControls = true;
        private boolean showInfo;

        private boolean relatedVideos;
        private int quality = Integer.MAX_VALUE;

        private int bufferSize;
        private String[] captionLanguages = new String[0];
        private boolean privacyEnhanced;

        private boolean allowFullscreen = true;

        private HashMap<String, Object> extras = new HashMap<>();
        private String theme;

        private boolean cookiesDisabled = false;
        private boolean deferCaptions;
        /**
         * guard is created in both constructors and, when non-null, checked at the start of every
         * setter and of build.
         */
        private final ThreadChecker guard;

        public Builder() {
            guard = ThreadChecker.create(null);
        }

        @SuppressWarnings("unused")
        private Builder(MediaSource mediaSource) {

            guard = ThreadChecker.create(null);

            this.token = mediaSource.token;
            this.rawToken = mediaSource.rawToken;
            this.videoId = mediaSource.videoId;
            this.clientId = mediaSource.clientId;
            this.muted = mediaSource.muted;
            this.origin = mediaSource.origin;

            this.startTime = mediaSource.startTime;
            this.endTime = mediaSource.endTime;
            this.position = mediaSource.position;

            this.showControls = mediaSource.showControls;
            this.showInfo = mediaSource.showInfo;
            this.relatedVideos = mediaSource.relatedVideos;
            this.quality = mediaSource.quality;

            this.bufferSize = mediaSource.bufferSize;
            this.captionLanguages = Arrays.copyOf(mediaSource.captionLanguages, mediaSource.captionLanguages.length);
            this.privacyEnhanced = mediaSource.privacyEnhanced;

            this.allowFullscreen = mediaSource.allowFullscreen;
            this.cookiesDisabled = mediaSource.keyboardControls;
            this.extras = mediaSource.extras;

            this.theme = mediaSource.theme;
            this.deferCaptions = mediaSource.deferCaptions;
        }

        /**
         * Validation happens only here, through the field constructor. A bad range set earlier
         * surfaces as IllegalArgumentException at build time, not in setTimeRange.
         */
        public MediaSource build() {
            if (guard != null) {
                guard.check();
            }

            MediaSource mediaSource;
            // The builder's caption array and extras map are handed over without copying, so
            // building twice yields instances that share them.
            return mediaSource = new MediaSource(
                    token, videoId, clientId, muted,
                    origin, startTime, endTime, position,
                    showControls, showInfo, relatedVideos,
                    quality, bufferSize, captionLanguages,
                    privacyEnhanced, allowFullscreen, cookiesDisabled,
                    theme, extras, deferCaptions
            );
        }

        public Builder disableCookies() {

            if (guard != null) {
                guard.check();
            }

            this.cookiesDisabled = true;
            return this;
        }

        public Builder setAllowFullscreen(boolean fs) {

            if (guard != null) {
                guard.check();
            }

            this.allowFullscreen = fs;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setShowControls(boolean controls) {

            if (guard != null) {
                guard.check();
            }

            showControls = controls;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setBufferSize(int bufferSize) {

            if (guard != null) {
                guard.check();
            }

            this.bufferSize = bufferSize;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setTimeRange(int start, int end) {

            if (guard != null) {
                guard.check();
            }

            // Start and end are stored as given and are checked only when build runs.
            startTime = start;
            endTime = end;

            return this;
        }

        @SuppressWarnings("unused")
        public Builder setTheme(String theme) {

            if (guard != null) {
                guard.check();
            }

            this.theme = theme;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setPrivacyEnhanced(boolean subset) {

            if (guard != null) {
                guard.check();
            }

            privacyEnhanced = subset;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setRelatedVideos(boolean subset) {

            if (guard != null) {
                guard.check();
            }

            relatedVideos = subset;
            return this;
        }

        public Builder setShowInfo(boolean info) {

            if (guard != null) {
                guard.check();
            }

            showInfo = info;
            return this;
        }

        public Builder setQuality(int quality) {

            if (guard != null) {
                guard.check();
            }

            this.quality = quality;
            return this;
        }

        public Builder setOrigin(String origin) {

            if (guard != null) {
                guard.check();
            }

            // Setting an origin sets muted and clears token, rawToken and videoId, so order
            // matters. Calling setToken then setOrigin leaves token null. Calling setOrigin then
            // setToken keeps the origin but sets muted back to false.
            muted = true;
            this.origin = origin;

            token = null;
            rawToken = null;
            videoId = null;

            return this;
        }

        @Deprecated
        public Builder setRawToken(String token) {

            if (guard != null) {
                guard.check();
            }

            // Has the same effect as setToken: both token fields take the value and muted is
            // cleared.
            this.rawToken = token;
            this.token = token;
            muted = false;

            return this;
        }

        @Deprecated
        public Builder setVideoIdUnchecked(String videoId) {

            if (guard != null) {
                guard.check();
            }

            // Stores the id as given, with none of the encoding that setVideoId applies.
            this.videoId = videoId;
            muted = false;

            return this;
        }

        public Builder setClientId(String clientId) {

            if (guard != null) {
                guard.check();
            }

            this.clientId = clientId;
            return this;
        }

        public Builder setPosition(int position) {

            if (guard != null) {
                guard.check();
            }

            this.position = position;
            return this;
        }

        public Builder setDeferCaptions(boolean defer) {

            if (guard != null) {
                guard.check();
            }

            deferCaptions = defer;
            return this;
        }

        public Builder setCaptionLanguages(String[] cc) {

            if (guard != null) {
                guard.check();
            }

            // A null argument becomes an empty array, so build never receives a null caption list
            // from this setter.
            captionLanguages = cc == null ? new String[0] : cc;
            return this;
        }

        public Builder setToken(String token) {

            if (guard != null) {
                guard.check();
            }

            this.token = token;
            this.rawToken = token;
            muted = false;

            return this;
        }

        public Builder setVideoId(String videoId) {

            if (guard != null) {
                guard.check();
            }

            // makes sure it's in right format
            try {
                // The assignment and the muted reset happen only if encoding succeeds. On failure
                // the builder keeps its previous videoId and muted state.
                this.videoId = VdoUtils.encodeVideoId(videoId);
                muted = false;

            } catch (Exception e) {
                throw new IllegalArgumentException("videoId is not in required format");
            }

            return this;
        }

        public Builder setExtras(HashMap<String, Object> map) {

            if (guard != null) {
                guard.check();
            }

            // A null map is ignored and the current extras stay in place. A non-null map is kept
            // by reference, not copied.
            if (map != null) {
                extras = map;
            }

            return this;
        }
    }

}
