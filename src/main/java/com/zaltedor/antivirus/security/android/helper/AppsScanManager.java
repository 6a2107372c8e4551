/*
 * Scans installed applications for their cache sizes and a blacklist match, and frees app cache,
 * each on its own AsyncTask, and reports to a single listener. getInstance hands out one shared
 * instance. scanApps runs TaskScan: it lists the installed applications on the UI thread, asks the
 * hidden size query for each package through reflection, and gathers the answers in observer
 * callbacks that update the shared counters. A latch holds the background thread until every
 * callback has arrived. cleanCache runs TaskClean, which invokes the hidden free-storage method
 * and reports the requested size back. killThreads drops the listener and cancels both tasks.
 */
package com.zaltedor.antivirus.security.android.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.utils.ApkScan;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppsScanManager {

    private OnActionListener mOnActionListener = null;

    private PackageManager mPackageManager;

    private boolean mIsScanning = false;

    private boolean mIsCleaning = false;

    /**
     * Static and replaced on every getInstance call, so the blacklist check in scan callbacks uses
     * whichever context was passed last.
     */
    private static Context context;

    /**
     * Shared scan state: observer callbacks write these under the lock on the result list,
     * onProgressUpdate and onPostExecute read them on the UI thread, and TaskScan.onPreExecute
     * resets the two counters.
     */
    private String currentPackageName = "";
    private long appsCache = 0;
    private int threatsDetected = 0;

    private static AppsScanManager instance = null;

    /**
     * Hidden PackageManager methods looked up by reflection; if the lookup fails they stay null,
     * a scan then reports every package as a failed stats query and a clean frees nothing.
     */
    private Method mGetPackageSizeInfoMethod;
    private Method mFreeStorageAndNotifyMethod;

    /**
     * Kept only so killThreads can cancel the running tasks.
     */
    private AsyncTask mTaskScan = null;
    private AsyncTask mTaskClean = null;

    private AppsScanManager(PackageManager packageManager){
        mPackageManager = packageManager;
        appsCache = 0;
        threatsDetected = 0;
        try {
            mGetPackageSizeInfoMethod = mPackageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            mFreeStorageAndNotifyMethod = mPackageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * The PackageManager is used only on the first call; later calls keep the first one but still
     * replace the static context.
     */
    public static AppsScanManager getInstance(PackageManager pm,Context ctx) {
        context = ctx;
        if(instance == null) {
            instance = new AppsScanManager(pm);
        }

        return instance;
    }

    /**
     * A package counts as system only if it has FLAG_SYSTEM and its source directory is not under
     * /data/app/, so a flagged package installed there is reported as non-system.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return !pkgInfo.applicationInfo.sourceDir.startsWith("/data/app/")
                && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The scanning flag is cleared in onPostExecute, or in onCancelled for a cancelled scan.
     */
    public void scanApps(){
        mIsScanning = true;
        mTaskScan = new TaskScan().execute();

    }
    /**
     * cacheSize is the only task parameter; TaskClean hands it back as the recovered size.
     */
    public void cleanCache(long cacheSize){
        mIsCleaning = true;
        mTaskClean = new TaskClean().execute(cacheSize);
    }


    /**
     * Every callback is invoked from AsyncTask hooks, so it runs on the UI thread.
     */
    public interface OnActionListener {
        void onScanStarted(int appsTotal);
        void onScanProgressUpdated(int appsScanned, int totalApps, String packageName, long cacheSize, int threats);
        void onScanCompleted(ArrayList<AppsListItem> apps, long cacheSize, int threats);
        void onCleanStarted();
        void onCleanCompleted(long recoverSize);
    }


    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * The listener is cleared first so hooks that still run after cancellation report nothing;
     * cancel(true) interrupts the worker, and onCancelled clears the busy flags.
     */
    public void killThreads() {
        mOnActionListener = null;
        if(mTaskScan != null) {
            mTaskScan.cancel(true);
        }

        if(mTaskClean != null) {
            mTaskClean.cancel(true);
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    public boolean isCleaning() {
        return mIsCleaning;
    }

    private class TaskScan extends AsyncTask<Void, Integer, ArrayList<AppsListItem>> {
        /**
         * Counts completed stats callbacks and is incremented under the same lock as the counters.
         */
        int mAppCount = 0;
        List<ApplicationInfo> mPackages;

        @Override
        protected void onPreExecute() {
            // Fetched before the background work so its size is known for onScanStarted and for
            // sizing the latch.
            mPackages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            appsCache = 0;
            threatsDetected = 0;
            if(mOnActionListener != null) {
                mOnActionListener.onScanStarted(mPackages.size());
            }
        }

        @Override
        protected ArrayList<AppsListItem> doInBackground(Void... params) {
            // One count per package; each observer callback counts down once, so await returns
            // only when every package has reported, or when the thread is interrupted.
            CountDownLatch countDownLatch = new CountDownLatch(mPackages.size());
            final ArrayList<AppsListItem> apps = new ArrayList<>();
            try {
                for (ApplicationInfo pkg : mPackages) {
                    // Paces the scan at 25000 ms divided by the package count, capped at 100 ms
                    // per package: 100 packages give 250, capped to 100 (about 10 s in all), and
                    // 500 packages give 50 ms (about 25 s).
                    long timeConstant = (long)(25000f/ mPackages.size());
                    if(timeConstant > 100){
                        timeConstant = 100;
                    }
                    Thread.sleep(timeConstant);
                    IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub(){
                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {

                                    // Callbacks can arrive on other threads, so this lock
                                    // serializes changes to the counters and the list.
                                    synchronized (apps) {
                                        currentPackageName = pStats.packageName;
                                        appsCache = appsCache + pStats.cacheSize;
                                        boolean blackListed = ApkScan.isBlackListed(context, currentPackageName);
                                        if (blackListed) {
                                            threatsDetected = threatsDetected + 1;
                                        }

                                        // Only the count travels with the update; the UI side
                                        // reads currentPackageName and the totals when it runs,
                                        // which may already reflect a later callback.
                                        publishProgress(++mAppCount);
                                        boolean isSystem = false;
                                        String version = "";
                                        try {
                                            // If the lookup fails, isSystem stays false and
                                            // version stays empty.
                                            PackageInfo pi = mPackageManager.getPackageInfo(pStats.packageName, PackageManager.GET_META_DATA);
                                            isSystem = isSystemPackage(pi);
                                            version = pi.versionName;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }


                                        // A failed query still counts toward progress, cache total
                                        // and threats, but only successful ones produce a list
                                        // item.
                                        if (succeeded) {
                                            try {
                                                // For example, cache 2 MB, code 10 MB and data 3 MB
                                                // give a total of 15 MB.
                                                long totalSize = pStats.cacheSize + pStats.codeSize
                                                        + pStats.dataSize;
                                                apps.add(new AppsListItem(
                                                        pStats.packageName,
                                                        mPackageManager
                                                                .getApplicationLabel(mPackageManager.getApplicationInfo(pStats.packageName, PackageManager.GET_META_DATA))
                                                                .toString(), pStats.cacheSize,
                                                        totalSize,version,
                                                        isSystem, blackListed
                                                ));
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                    // Counted down after the list lock is released, whether or not
                                    // the stats query succeeded.
                                    synchronized (countDownLatch) {
                                        countDownLatch.countDown();
                                    }

                                }

                            };
                    if (mGetPackageSizeInfoMethod != null) {
                        // If the invoke throws, the loop stops and the await below is skipped, so
                        // the partial list is returned.
                        mGetPackageSizeInfoMethod.invoke(mPackageManager, pkg.packageName, observer);
                    } else {
                        // Without the hidden size query each package is reported as a failed
                        // query, so it still counts toward progress and threats.
                        observer.onGetStatsCompleted(new PackageStats(pkg.packageName), false);
                    }

                }

                // Blocks until all packages have reported; an interrupt from cancel(true) lands in
                // the InterruptedException catch.
                countDownLatch.await();

            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Returns whatever was collected, including after any of the caught exceptions.
            return apps;
        }

        @Override
        protected void onProgressUpdate(Integer... appsScanned) {
            if(mOnActionListener != null) {
                // Total is the package count fixed in onPreExecute; cache and threat values are
                // the running totals.
                mOnActionListener.onScanProgressUpdated(appsScanned[0], mPackages.size(),currentPackageName, appsCache, threatsDetected);

            }
        }

        @Override
        protected void onPostExecute(ArrayList<AppsListItem> apps) {
            if(mOnActionListener != null) {
                mOnActionListener.onScanCompleted(apps, appsCache, threatsDetected);

            }

            // Cleared after the listener call, so isScanning is still true while onScanCompleted
            // runs.
            mIsScanning = false;
        }

        @Override
        protected void onCancelled() {
            // A cancelled scan clears the flag without notifying any listener.
            mIsScanning = false;
        }
    }

    /**
     * The input is the cache size to recover, and the output is the size reported in
     * onCleanCompleted.
     */
    private class TaskClean extends AsyncTask<Long, Void, Long> {

        @Override
        protected void onPreExecute() {
            if(mOnActionListener != null) {
                mOnActionListener.onCleanStarted();
            }
        }

        @Override
        protected Long doInBackground(Long... params) {
            // Without the hidden call no cache can be freed.
            if (mFreeStorageAndNotifyMethod == null) {
                return 0L;
            }
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Measures the data partition, whose free space is the base for the amount requested
            // below.
            final StatFs stat = new StatFs(Environment.getDataDirectory()
                    .getAbsolutePath());
            try {
                // A fixed 3 s delay before freeing; an interrupt here is only logged, and the
                // clean still proceeds.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // The requested amount is the current free bytes plus twice the cache size; the
                // long cast keeps the product from overflowing int. Example: 1,000 MB free and a
                // 50 MB cache request 1,100 MB.
                mFreeStorageAndNotifyMethod.invoke(mPackageManager,
                        stat.getFreeBlocks() * (long) stat.getBlockSize() + 2 * params[0],
                        new IPackageDataObserver.Stub() {
                            @Override
                            public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                                countDownLatch.countDown();
                            }
                        });
                // Waits for the single completion callback; an interrupt from cancel(true) ends
                // the wait.
                countDownLatch.await();

            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Reports the caller's requested size rather than a measured amount, even if the
            // invoke failed.
            return params[0];
        }

        @Override
        protected void onPostExecute(Long recoverSize) {
            if(mOnActionListener != null) {
                mOnActionListener.onCleanCompleted(recoverSize);
            }

            mIsCleaning = false;
        }

        @Override
        protected void onCancelled() {
            mIsCleaning = false;
        }
    }
}
