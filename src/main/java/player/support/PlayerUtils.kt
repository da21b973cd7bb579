package player.support

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.R
import resources.styles.StyleIds

/**
 * Helpers of the player UI: its small dialogs, formatting and the strings and icons of the
 * settings sheet.
 */
object PlayerUtils {
    /**
     * Keys of the settings sheet; getSettingStringId and getSettingIconId throw
     * NoSuchElementException for any other key.
     */
    private val settings = mapOf(
        "captions" to (R.string.setting_captions to R.drawable.ic_setting_captions),
        "aboutPlayer" to (R.string.setting_about_player to R.drawable.ic_setting_about_player),
        "speed" to (R.string.setting_speed to R.drawable.ic_setting_speed),
        "quality" to (R.string.setting_quality to R.drawable.ic_setting_quality),
        "chapters" to (R.string.setting_chapters to R.drawable.ic_setting_chapters),
        "clearOfflineVideos" to (R.string.setting_clear_offline_videos to R.drawable.ic_setting_clear_offline_videos),
        "feedback" to (R.string.setting_feedback to R.drawable.ic_setting_feedback),
        "captionSearch" to (R.string.setting_caption_search to R.drawable.ic_setting_caption_search),
        "saveOffline" to (R.string.setting_save_offline to R.drawable.ic_setting_save_offline),
    )

    /** Whether the system bars show; null until someone sets it. */
    var isSystemUiShown: Boolean? = null

    /** Shows the player's name in a bottom sheet. */
    fun createBottomSheetDialog(context: Context): Dialog {
        // The dialog is already showing when it is returned.
        val dialog = BottomSheetDialog(context, StyleIds.fullScreenStyle)
        dialog.setContentView(TextView(context).apply {
            text = context.getString(R.string.app_name)
            // setPadding takes pixels, so this is 48 px on every side whatever the screen density.
            setPadding(48, 48, 48, 48)
        })
        dialog.show()
        return dialog
    }

    /** Shows the playback info of the media to quote in a problem report. */
    fun showReportDialog(context: Context, otp: String?, playbackInfo: String?): Dialog {
        // show() builds and displays the dialog in one step; the returned dialog is already on
        // screen.
        return AlertDialog.Builder(context)
            .setTitle(R.string.setting_feedback)
            .setMessage(playbackInfo)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * True only when Play services reports SUCCESS; missing, disabled or outdated services give
     * false.
     */
    fun isCastAvailable(context: Context): Boolean =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /** Whether a method of this name is on the calling thread's stack. */
    fun isCalledFrom(method: String): Boolean = Thread.currentThread().stackTrace.any { it.methodName == method }

    /** Size of a download of the given bits per second over the duration, e.g. "12.5 MB". */
    fun formatDownloadSize(bitsPerSecond: Long, durationMs: Long): String =
        String.format("%.1f MB", bitsPerSecond * durationMs / 1000.0 / 8 / (1024 * 1024))

    /** A chapter start time in seconds as text; empty means the start of the video. */
    fun startSeconds(startTime: String): Double = if (startTime.isEmpty()) 0.0 else startTime.toDouble()

    /** "m:ss", or "h:mm:ss" from an hour on, of a start time in seconds. */
    fun formatSeconds(startTime: String): String {
        // toLong drops the fraction: "3725.9" gives 3725 s, shown as "1:02:05", and "65" gives
        // "1:05". Non-numeric text throws NumberFormatException.
        val seconds = startSeconds(startTime).toLong()
        return if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    fun getSettingStringId(key: String): Int = settings.getValue(key).first

    fun getSettingIconId(key: String): Int = settings.getValue(key).second
}
