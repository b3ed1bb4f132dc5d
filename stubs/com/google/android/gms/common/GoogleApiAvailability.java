// Stand-in for Play Services availability: there are no Play Services here, so they are never available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 1 is SERVICE_MISSING; 0 would be SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
