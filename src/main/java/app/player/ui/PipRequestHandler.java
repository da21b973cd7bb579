package app.player.ui;

import android.app.PictureInPictureParams;
import android.os.Build;

import com.ralronia.aegis.ui.view.CalvaRixControlView;

/**
 * Puts the fragment's activity into picture-in-picture when the control view asks for it.
 */
class PipRequestHandler implements CalvaRixControlView.PipRequestListener {
    private final CalvaRixUiFragment fragment;

    PipRequestHandler(CalvaRixUiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureInPictureRequested() {
        // PictureInPictureParams and enterPictureInPictureMode(params) need API 26 (O). On older
        // devices the request does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // requireActivity throws IllegalStateException when the fragment has no activity.
            fragment.requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
