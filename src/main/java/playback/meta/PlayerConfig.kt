package playback.meta

/**
 * The player's configuration from the meta: its id, theme and controls.
 */
data class PlayerConfig(
    val id: String = "",
    val theme: String = "",
    val controls: ControlsConfig? = null
)
