/*
 * Value object describing one offline download, as assembled by DlRequestFactory and consumed by
 * LicenseFetcher. It holds the source URLs, license parameters, derived local file names, the
 * MediaItem key and the selected track ids. equals and hashCode cover every field, with the track
 * id array compared by content.
 */
package app.database;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

import app.player2.MediaItem;

public final class DownloadRequest {
    public final String mediaId;
    public final String type;
    @Nullable
    public final String meta;
    public final String manifestUrl;
    public final String licenseUrl;
    /**
     * JSON text whose optional "token" field LicenseFetcher.fetchToken passes on as the integrity
     * JWT.
     */
    @Nullable
    public final String licenseTokenParams;
    @Nullable
    public final String mediaUrl;
    /**
     * Integrity cloud id from the metadata; when it is null or empty, fetchToken requests no token
     * and returns null.
     */
    @Nullable
    public final String certificateUrl;

    /**
     * Location url of the download.
     */
    public final String locationUrl;
    /**
     * Stored as passed, without copying, so later changes to the array also change the results of
     * equals and hashCode.
     */
    public final int[] trackIds;
    /** May be null if no position is available. */
    @Nullable
    public final String mediaFileName;

    /**
     * Last path segment of manifestUrl.
     */
    public final String manifestFileName;
    /**
     * manifestFileName with ".ori" appended by DlRequestFactory.
     */
    public final String originalFileName;
    public final MediaItem downloadKey;

    public DownloadRequest(String mediaId, String type,
                    @Nullable
                    String meta,
                    String manifestUrl,
                    String licenseUrl,
                    @Nullable
                    String licenseTokenParams,
                    @Nullable
                    String mediaUrl,
                    String locationUrl,
                    @Nullable
                    String mediaFileName,
                    String manifestFileName,
                    String originalFileName,
                    MediaItem downloadKey,
                    int[] trackIds,
                    @Nullable
                    String certificateUrl) {
        this.mediaId = mediaId;
        this.type = type;
        this.meta = meta;
        this.manifestUrl = manifestUrl;
        // Passed to LicenseSession as the license server address.
        this.licenseUrl = licenseUrl;
        this.licenseTokenParams = licenseTokenParams;
        this.mediaUrl = mediaUrl;
        this.locationUrl = locationUrl;
        this.mediaFileName = mediaFileName;
        this.manifestFileName = manifestFileName;
        this.originalFileName = originalFileName;
        this.downloadKey = downloadKey;
        this.trackIds = trackIds;
        this.certificateUrl = certificateUrl;
    }

    /**
     * mediaId and type are dereferenced without null checks, so both must be non-null for equals
     * and hashCode to work; the other references may be null, and trackIds is compared element by
     * element.
     */
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // An exact class match is used rather than instanceof; because the class is final, the two
        // tests give the same result.
        if (o != null && DownloadRequest.class == o.getClass()) {
            DownloadRequest that = (DownloadRequest)o;
            if (!this.mediaId.equals(that.mediaId)) return false;
            else if (!this.type.equals(that.type)) return false;
            else if (!Objects.equals(this.meta, that.meta)) return false;
            else if (!Objects.equals(this.manifestUrl, that.manifestUrl)) return false;
            else if (!Objects.equals(this.licenseUrl, that.licenseUrl)) return false;
            else if (!Objects.equals(this.certificateUrl, that.certificateUrl)) return false;
            else if (!Objects.equals(this.licenseTokenParams, that.licenseTokenParams)) return false;
            else if (!Objects.equals(this.mediaUrl, that.mediaUrl)) return false;
            else if (!Objects.equals(this.locationUrl, that.locationUrl)) return false;
            else if (!Objects.equals(this.mediaFileName, that.mediaFileName)) return false;
            else if (!Objects.equals(this.manifestFileName, that.manifestFileName)) return false;
            else if (!Objects.equals(this.originalFileName, that.originalFileName)) return false;
            else if (!Objects.equals(this.downloadKey, that.downloadKey)) return false;
            else return Arrays.equals(this.trackIds, that.trackIds);
        } else {
            return false;
        }
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, counting null as 0, so
     * equal requests hash equally; the different field order does not change that.
     */
    public int hashCode() {
        int result = this.mediaId.hashCode();
        result = 31 * result + this.type.hashCode();
        result = 31 * result + (this.meta != null ? this.meta.hashCode() : 0);
        result = 31 * result + (this.manifestUrl != null ? this.manifestUrl.hashCode() : 0);
        result = 31 * result + (this.licenseUrl != null ? this.licenseUrl.hashCode() : 0);
        result = 31 * result + (this.licenseTokenParams != null ? this.licenseTokenParams.hashCode() : 0);
        result = 31 * result + (this.mediaUrl != null ? this.mediaUrl.hashCode() : 0);
        result = 31 * result + (this.locationUrl != null ? this.locationUrl.hashCode() : 0);
        result = 31 * result + (this.mediaFileName != null ? this.mediaFileName.hashCode() : 0);
        result = 31 * result + (this.manifestFileName != null ? this.manifestFileName.hashCode() : 0);
        result = 31 * result + (this.originalFileName != null ? this.originalFileName.hashCode() : 0);
        result = 31 * result + (this.downloadKey != null ? this.downloadKey.hashCode() : 0);
        result = 31 * result + (this.certificateUrl != null ? this.certificateUrl.hashCode() : 0);
        // Content-based hash, matching the Arrays.equals comparison in equals.
        result = 31 * result + Arrays.hashCode(this.trackIds);
        return result;
    }
}
