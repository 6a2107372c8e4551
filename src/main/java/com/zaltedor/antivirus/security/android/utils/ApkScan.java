package com.zaltedor.antivirus.security.android.utils;

import android.content.Context;

/**
 * Checks installed packages against the apps blacklist kept in the internal storage.
 */
public class ApkScan {

    private static final String BLACKLIST_APPS_FILE = "blacklist_apps.xml";

    public static boolean isBlackListed(Context context, String packageName) {
        // Matches the whole package name only. "com.a.b.pro" does not match a listed "com.a.b".
        return Utils.isListedInInternalFile(context, BLACKLIST_APPS_FILE, packageName);
    }
}
