/*
 * Groups the settings for one playback; every field has a default, so PlayerOption() builds empty
 * lists and a new PlayerConfig.
 */
package app.player2

import playback.meta.PlayerConfig

data class PlayerOption(
    val title: String? = "",
    val duration: Long? = 0,
    val aspectRatio: Double? = 0.0,
    val chapters: ArrayList<Chapter> = ArrayList(),
    val captions: ArrayList<Caption> = ArrayList(),
    val posters: ArrayList<Posters> = ArrayList(),
    val playerConfig: PlayerConfig? = PlayerConfig(),
)
