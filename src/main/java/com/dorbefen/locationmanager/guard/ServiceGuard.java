/*
 * Holds one eagerly created instance whose check is delegated to LicenseVerifier on every call,
 * with no caching.
 */
package com.dorbefen.locationmanager.guard;

import android.content.Context;

import com.dorbefen.locationmanager.licensing.LicenseVerifier;

/** Whether the licence allows the licensed features. */
public class ServiceGuard {
    private static final ServiceGuard instance = new ServiceGuard();

    public static ServiceGuard getInstance() {
        return instance;
    }

    public boolean isAllowed(Context context) {
        return LicenseVerifier.isLicensed(context);
    }
}
