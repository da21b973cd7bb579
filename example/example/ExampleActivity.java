package example;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The host app's activity, with an action bar; the example puts the player UI in it. */
public class ExampleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, which reads it to build the dark action
        // bar that the run later checks.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
    }
}
