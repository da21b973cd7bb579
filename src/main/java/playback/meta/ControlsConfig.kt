package playback.meta

/**
 * Which player controls show and how they behave, as the meta's playerConfig.options set them.
 */
data class ControlsConfig(
    val primaryColor: String,
    val showTimeText: Boolean,
    val showPlayPauseBtn: Boolean,
    val showProgressBar: Boolean,
    val showSpeedControl: Boolean,
    val showQualityControl: Boolean,
    val showCaptionsControl: Boolean,
    val enableCaptionSearch: Boolean,
    val showFullScreen: Boolean,
    val showVolume: Boolean,
    val showForward: Boolean,
    val showBackward: Boolean,
    val hideControlsOnPause: Boolean,
    val enableLockControls: Boolean,
    val enableDoubleTapSkip: Boolean,
    val enableAutoResumeLocal: Boolean,
    val confirmBeforeAutoResume: Boolean,
    val enableSaveOffline: Boolean,
    val skipDurationMs: Int,
    val showReplayAtEnd: Boolean,
    val showScrubbingPreview: Boolean,
    val showChapters: Boolean,
    val enablePiP: Boolean,
    val enableChromecast: Boolean,
    val conserveQualityAcrossSession: Boolean,
    val conserveSpeedAcrossSession: Boolean,
    val conserveSelectedCaptionLanguage: Boolean,
    val collapseInSettings: ArrayList<String>,
    val speeds: ArrayList<Double>,
    val scrubPath: String
)
