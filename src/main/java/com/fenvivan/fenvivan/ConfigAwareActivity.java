/*
 * Activity base class that, after every configuration change, first runs the display scaling
 * helper and then the app language helper on itself, so subclasses get both by extending it.
 */
package com.fenvivan.fenvivan;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DisplayScaler;

@SuppressLint("Registered")
public class ConfigAwareActivity extends AppCompatActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayScaler.applyScaling(this);
        AppUtils.applyAppLanguage(this);
    }
}
