/*
 * Reads fields of a playback metadata JSON document that is parsed once in the constructor and
 * held as root. Getters read top-level keys, using opt calls that fall back to defaults where a
 * field may be absent and get calls that throw JSONException where it is required.
 * buildPlayerConfigFor ties them together: it merges caller overrides into the player options,
 * derives control settings from them, and combines these with title, duration, aspect ratio,
 * chapters, captions and posters into one PlayerOption. Checked JSON failures inside parseCaptions
 * and the builder are rethrown unchanged without being declared.
 */
package playback.meta;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.player2.Caption;
import app.player2.Chapter;
import app.player2.PlayerOption;
import app.player2.Posters;

import app.vdo.util.VdoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetaParser {

    private final JSONObject root;

    public MetaParser(String json) throws JSONException {

        // A null string is reported as JSONException, the same type as malformed text, so callers
        // handle one exception type.
        if (json == null) throw new JSONException("null not allowed");

        this.root = new JSONObject(json);
    }

    public Double getAspectRatio() {
        // optDouble gives NaN when the key is absent or not numeric, so absence shows up as NaN,
        // never as null.
        return this.root.optDouble("aspectRatio");
    }

    public String getDashManifest(String driver) throws JSONException {

        // Only the dash driver yields a manifest, read from dash.manifest; any other driver, or
        // null, yields null, while a dash driver with no dash object or manifest throws.
        if (driver == null) return null;

        if ("dash".equals(driver)) {
            JSONObject dash = this.root.getJSONObject(driver);
            return dash.getString("manifest");
        }
        return null;

    }

    public String getDescription() {
        return this.root.optString("description");

    }

    public int getDesiredBitrate() {
        return this.root.optInt("desiredBitrate");

    }

    public long getDurationMillis() {
        // Duration is stored in seconds; the cast to long comes before the multiply, so large
        // values cannot overflow int, e.g. 5400 gives 5400000. A missing key gives 0.
        return (long) this.root.optInt("duration") * 1000L;

    }

    public String getIntegrityCloudId() {
        // has separates an absent key, which gives null, from a present one; optString alone would
        // give an empty string.
        if (this.root.has("integrityCloudId")) {
            return this.root.optString("integrityCloudId");
        }
        return null;
    }

    public String[] getPosterUrls() throws JSONException {
        // A missing posters array, or any entry without url, throws, so one bad entry fails the
        // whole call.
        JSONArray posters = this.root.getJSONArray("posters");
        String[] urls = new String[posters.length()];

        for (int i = 0; i < posters.length(); ++i) {
            urls[i] = posters.getJSONObject(i).getString("url");
        }

        return urls;
    }


    public ArrayList<Posters> parsePosters() throws JSONException {

        JSONArray posters = this.root.getJSONArray("posters");
        ArrayList<Posters> out = new ArrayList<>();

        for (int i = 0; i < posters.length(); ++i) {
            // Each entry needs url and an integer height; as in getPosterUrls, one missing field
            // makes the whole call throw.
            out.add(new Posters(posters.getJSONObject(i).getString("url"), posters.getJSONObject(i).getInt("height")));
        }
        return out;
    }

    public String[] getTech() throws JSONException {
        // tech is required; a missing array throws instead of giving an empty result.
        JSONArray tech = this.root.getJSONArray("tech");
        String[] techs = new String[tech.length()];

        for (int i = 0; i < tech.length(); ++i) {
            techs[i] = tech.getString(i);
        }

        return techs;

    }

    public String getTitle() {
        return this.root.optString("title");

    }

    public String getWidevineLicenseServer() throws JSONException {
        // Both nested objects and the com.widevine.alpha entry are required; any missing one
        // throws JSONException.
        JSONObject licenseServers = this.root
                .getJSONObject("dash")
                .getJSONObject("licenseServers");

        return licenseServers.getString("com.widevine.alpha");

    }

    public ArrayList<Chapter> parseChapters(ArrayList<Chapter> out) throws JSONException {

        // Null gives null; otherwise chapters are appended to the given list, which is also
        // returned, and a document without chapters leaves it unchanged.
        if (out == null) {
            return null;
        }

        JSONArray chapters = this.root.optJSONArray("chapters");

        if (chapters == null) {
            return out;
        }

        JSONObject chapter;
        for (int i = 0; i < chapters.length(); ++i) {
            chapter = chapters.getJSONObject(i);
            String title;
            String startTime;
            // A missing title or startTime becomes an empty string and is logged, so one
            // incomplete chapter does not stop the rest; an entry that is not an object still
            // throws at getJSONObject.
            try {
                title = chapter.getString("title");
            } catch (JSONException e) {
                VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
                title = "";
            }
            try {
                startTime = chapter.getString("startTime");
            } catch (Exception e) {
                VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
                startTime = "";
            }

            out.add(new Chapter(title, startTime));
        }

        return out;
    }

    /**
     * Parse and add captions if any
     */
    public ArrayList<Caption> parseCaptions(ArrayList<Caption> out) {
        if (out == null) {
            return null;
        }

        try {
            JSONArray captions = this.root.optJSONArray("captions");
            // A document without captions gives no captions, as with chapters.
            if (captions == null) {
                return out;
            }
            for (int i = 0; i < captions.length(); ++i) {
                JSONObject caption = captions.getJSONObject(i);

                // isDefault defaults to false and captionName to null, but url, lang and label are
                // required.
                boolean isDefault = caption.optBoolean("isDefault", false);

                String name;
                try {
                    name = caption.getString("captionName");
                } catch (JSONException e) {
                    name = null;
                    VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
                }
                out.add(new Caption(
                        caption.getString("url"),
                        caption.getString("lang"),
                        caption.getString("label"),
                        isDefault,
                        name
                ));
            }

            return out;
        } catch (Throwable error) {
            // A missing required field throws JSONException, leaving the captions appended so far
            // in out; it reaches the caller unchanged but undeclared.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Adds the custom collapseInSettings entries, followed by the feedback and
     * about items when enabled; nothing is added when there are no custom entries.
     */
    public ArrayList<String> getCollapsedSettings(ArrayList<String> out, JSONObject options) throws JSONException {

        // Unlike parseChapters, a null list gives a new empty list rather than null.
        if (out == null) return new ArrayList<>();

        JSONArray collapseInSettings = options.optJSONArray("collapseInSettings");

        // An absent or empty array adds nothing, not even feedback or aboutPlayer; for example,
        // speed and quality with enableReportBug true and the root flag absent give speed,
        // quality, feedback, aboutPlayer.
        if (collapseInSettings != null && collapseInSettings.length() != 0) {

            for (int i = 0; i < collapseInSettings.length(); i++) {
                out.add(collapseInSettings.getString(i));
            }

            if (options.optBoolean("enableReportBug", false)) {
                out.add("feedback");
            }

            // Branding is read from the root document, not from options, and defaults to on.
            if (this.root.optBoolean("ralroniaBranding", true)) {
                out.add("aboutPlayer");
            }
        }
        return out;
    }

    private Boolean isSaveOfflineEnabled(JSONObject options) {
        // An absent key means enabled.
        return options.optBoolean("enableSaveOffline", true);
    }

    public PlayerOption buildPlayerConfig(HashMap<String, Object> overrideOptions) {
        // Builds with an empty player name.
        return buildPlayerConfigFor(overrideOptions, "");
    }

    public PlayerOption buildPlayerConfigFor(HashMap<String, Object> overrideOptions, String player) {
        try {

            // An absent playerConfig or options becomes an empty object, so every option below
            // falls back to its default.
            JSONObject playerConfig = this.root.optJSONObject("playerConfig");

            if (playerConfig == null) {
                playerConfig = new JSONObject();
            }
            JSONObject options = playerConfig.optJSONObject("options");

            if (options == null) {
                options = new JSONObject();
            }

            if (overrideOptions != null) {
                for (Map.Entry<String, Object> entry : overrideOptions.entrySet()) {
                    // Overrides replace options with the same key, and a null value removes the
                    // key. When options came from the document, these writes go into root, so they
                    // stay for later builds from this parser.
                    options.put(entry.getKey(), entry.getValue());
                }
            }

            JSONArray playbackSpeedOptions = options.optJSONArray("playbackSpeedOptions");

            if (playbackSpeedOptions == null) {
                playbackSpeedOptions = new JSONArray();
            }

            ArrayList<Double> speeds = new ArrayList<>();

            for (int i = 0; i < playbackSpeedOptions.length(); i++) {
                // Each entry is parsed from its string form, so numbers and numeric strings both
                // work: 0.5, "1.25" and 2 give 0.5, 1.25 and 2.0; a non-numeric entry throws
                // NumberFormatException, which the catch below passes on.
                speeds.add(Double.parseDouble(playbackSpeedOptions.get(i).toString()));
            }

            Boolean enableDownloadEnable = isSaveOfflineEnabled(options);

            // skipDuration is in seconds and becomes milliseconds, so the default 10 gives 10000.
            // hideControlsOnPause, scrubbing preview, PiP, Chromecast and the three conserve flags
            // default to false; every other flag defaults to true.
            ControlsConfig controls = new ControlsConfig(
                    options.optString("primaryColor", "#FF4081"),
                    options.optBoolean("showTimeText", true),
                    options.optBoolean("showPlayPauseBtn", true),
                    options.optBoolean("showProgressBar", true),
                    options.optBoolean("showSpeedControl", true),
                    options.optBoolean("showQualityControl", true),
                    options.optBoolean("showCaptionsControl", true),
                    options.optBoolean("enableCaptionSearch", true),
                    options.optBoolean("showFullScreen", true),
                    options.optBoolean("showVolume", true),
                    options.optBoolean("showForward", true),
                    options.optBoolean("showBackward", true),
                    options.optBoolean("hideControlsOnPause", false),
                    options.optBoolean("enableLockControls", true),
                    options.optBoolean("enableDoubleTapSkip", true),
                    options.optBoolean("enableAutoResumeLocal", true),
                    options.optBoolean("confirmBeforeAutoResume", true),
                    enableDownloadEnable,
                    options.optInt("skipDuration", 10) * 1000,
                    options.optBoolean("showReplayAtEnd", true),
                    options.optBoolean("showScrubbingPreview", false),
                    options.optBoolean("showChapters", true),
                    options.optBoolean("enablePiP", false),
                    options.optBoolean("enableChromecast", false),
                    options.optBoolean("conserveQualityAcrossSession", false),
                    options.optBoolean("conserveSpeedAcrossSession", false),
                    options.optBoolean("conserveSelectedCaptionLanguage", false),
                    getCollapsedSettings(new ArrayList<>(), options),
                    speeds,
                    player
            );

            PlayerConfig pc = new PlayerConfig(
                    options.optString("id", ""),
                    options.optString("theme", ""),
                    controls
            );

            // Chapters and captions start from fresh lists, so they are never null here, while
            // parsePosters needs a posters array and otherwise fails the whole build; the aspect
            // ratio may be NaN.
            PlayerOption po = new PlayerOption(
                    this.getTitle(),
                    this.getDurationMillis(),
                    this.getAspectRatio(),
                    this.parseChapters(new ArrayList<>()),
                    this.parseCaptions(new ArrayList<>()),
                    this.parsePosters(),
                    pc
            );

            return po;
        } catch (Throwable error) {
            // Checked JSONException from the getters and any runtime error reach the caller as
            // they are, not wrapped.
            throw rethrowUnchecked(error);
        }

    }

    /**
     * Rethrows any throwable, including checked ones, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. At
        // call sites T is inferred as RuntimeException, so nothing needs declaring, and the return
        // type lets callers write throw before the call, although it never returns.
        throw (T) thrown;
    }

}
