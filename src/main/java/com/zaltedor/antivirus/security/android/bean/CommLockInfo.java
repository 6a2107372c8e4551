/*
 * Holds one app for the app lock list: its package, its label, and a lock flag. The lock flag is
 * the only field that can change.
 */
package com.zaltedor.antivirus.security.android.bean;

/**
 * One launchable app of the app lock list and whether it is locked.
 */
public class CommLockInfo {

    private String packageName;
    private String appName;
    /**
     * The rows and the presenter's loaded list share these objects, so setLocked is seen by later
     * searches too.
     */
    private boolean isLocked;

    public CommLockInfo(String packageName, String appName, boolean isLocked) {
        this.packageName = packageName;
        this.appName = appName;
        this.isLocked = isLocked;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }
}
