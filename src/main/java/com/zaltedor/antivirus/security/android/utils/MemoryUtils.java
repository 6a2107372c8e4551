/*
 * Reads the free RAM from the ActivityManager in whole megabytes. It also asks the system to kill
 * the background processes of every other running package. The two are plain static calls with no
 * shared state.
 */
package com.zaltedor.antivirus.security.android.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class MemoryUtils {

    /** Available RAM in whole megabytes. */
    public static int getRamFreeInMB(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // 1048576 is 2^20, so the division turns bytes into whole megabytes, rounding down. For
        // example, 314572800 bytes gives 300, and 1.9 MB gives 1.
        return (int) (memoryInfo.availMem / 1048576L);
    }

    /** Kills the background processes of every running app but this one. */
    public static void freeMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Each process entry can carry several packages in pkgList, so the inner loop asks for
        // each one to be killed.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            for (String packageName : process.pkgList) {
                // This app's own package is left running.
                if (!packageName.equals(context.getPackageName())) {
                    activityManager.killBackgroundProcesses(packageName);
                }
            }
        }
    }
}
