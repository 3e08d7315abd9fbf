/*
 * Settings screen with one checkbox mirrored to the default SharedPreferences key
 * "downloadImages". The box starts from the stored value, false when nothing was ever stored, and
 * each toggle is written back at once. The toolbar's navigation icon finishes the screen.
 */
package de.lordenor.buchhai;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Einstellungen: "downloadImages" (true = keine Cover herunterladen), gelesen von den Buchlisten
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Backward-Navigation
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CheckBox downloadImages = (CheckBox) findViewById(R.id.settings_download_images);
        downloadImages.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("downloadImages", false));
        downloadImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so a list opened right afterwards already reads the new value, as
                // MainActivityTest expects.
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putBoolean("downloadImages", isChecked).apply();
            }
        });
    }
}
