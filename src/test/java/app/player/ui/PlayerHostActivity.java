package app.player.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A host app's activity with an action bar; the test adds the player UI fragment to it. */
public class PlayerHostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must come before super.onCreate, which builds the window decor and its action
        // bar from it.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
    }
}
