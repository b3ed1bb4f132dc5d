// Stand-in for Play Services availability: Play Services belong to the device and count as present. What the
// store sells and what the user owns stays the billing stand-in's answer.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0 is SUCCESS (1 would be SERVICE_MISSING). */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
