package com.prirotia.holyrics.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.UtilsUI;

/**
 * Base of every activity: sets up App (any activity may be the first screen of the process)
 * and applies the dark theme setting before the views are made.
 */
public abstract class DefaultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.setApp(getApplication());
        if (UtilsUI.isDarkTheme(this)) {
            // Keeps the manifest's choice of action bar, in its dark variant.
            int theme = 0;
            try {
                theme = getPackageManager().getActivityInfo(getComponentName(), 0).theme;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            setTheme(theme == R.style.AppTheme_NoActionBar ? R.style.AppTheme_Dark_NoActionBar : R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
    }
}
