package com.ralronia.aegis.cast.internal;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The full-screen cast controls that the cast notification and the cast bar open: the Cast
 * framework's expanded controller.
 */
public class CustomExpandedControlsActivity extends ExpandedControllerActivity {
}
