/*
 * View ids from the library's resource table, gathered as constants so the player, overlay,
 * controls, settings list and cast-connect views can look up their children. Each field only
 * copies its R.id value, so renaming an id in a layout means changing the matching field here too.
 */
package resources.styles;

import com.ralronia.aegis.R;

public final class Ids {
    public static final int playerFragment = R.id.player_fragment;
    public static final int fullscreenContainer = R.id.fullscreen_container;
    public static final int inlineContainer = R.id.inline_container;
    public static final int overlayLayout = R.id.overlay_layout;
    public static final int overlayTitle = R.id.overlay_title;
    public static final int overlaySubtitle = R.id.overlay_subtitle;
    /**
     * This is a view id. It is not interchangeable with the layout id Layouts.controlView, which
     * has the same name.
     */
    public static final int controlView = R.id.control_view;
    public static final int castView = R.id.cast_view;
    public static final int controlsBar = R.id.controls_bar;
    public static final int playPauseButton = R.id.play_pause_button;
    public static final int seekBar = R.id.seek_bar;
    public static final int saveOfflineButton = R.id.save_offline_button;
    public static final int castButton = R.id.cast_button;
    public static final int pipButton = R.id.pip_button;
    public static final int settingsButton = R.id.settings_button;
    public static final int fullscreenButton = R.id.fullscreen_button;
    public static final int optionsList = R.id.options_list;
    public static final int connectLayout = R.id.connect_layout;
    public static final int toggleButton = R.id.toggle_button;
    public static final int disconnectButton = R.id.disconnect_button;
    public static final int statusText = R.id.status_text;
    public static final int deviceText = R.id.device_text;
}
