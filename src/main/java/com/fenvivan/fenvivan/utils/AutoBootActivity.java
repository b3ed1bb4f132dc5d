package com.fenvivan.fenvivan.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvivan.fenvivan.SplashScreenActivity;

/**
 * Opens the app from the boot receiver or the foreground notification, through the splash screen.
 */
public class AutoBootActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashScreenActivity.class));
        finish();
    }
}
