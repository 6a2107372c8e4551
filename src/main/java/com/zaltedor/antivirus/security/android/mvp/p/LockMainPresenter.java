/*
 * Builds the app lock list for LockMainContract's view. loadAppInfo runs a background task that
 * gathers the launchable apps, one entry per package, leaving this app out. Each entry takes its
 * label and its lock state from AppPrefs, and the list is sorted by name. On the main thread it is
 * stored and passed to the view. searchAppInfo then filters that stored list. onDestroy cancels
 * the task and drops the view, which the result step checks.
 */
package com.zaltedor.antivirus.security.android.mvp.p;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.zaltedor.antivirus.security.android.bean.CommLockInfo;
import com.zaltedor.antivirus.security.android.mvp.contract.LockMainContract;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the launchable apps, this one left out, with their lock state off the main thread, and
 * searches them by name.
 */
public class LockMainPresenter implements LockMainContract.Presenter {

    /**
     * The result is handed over synchronously, before searchAppInfo returns.
     */
    public interface ISearchResultListener {
        void onSearchResult(List<CommLockInfo> commLockInfos);
    }

    private LockMainContract.View mView;
    /**
     * Empty until the load ends, so a search made earlier finds nothing.
     */
    private List<CommLockInfo> mCommLockInfos = new ArrayList<>();
    /**
     * Kept so that onDestroy can cancel the load.
     */
    private LoadAppInfoTask mLoadAppInfoTask = null;

    public LockMainPresenter(LockMainContract.View view) {
        mView = view;
    }

    @Override
    public void loadAppInfo(Context context) {
        mLoadAppInfoTask = new LoadAppInfoTask(context);
        mLoadAppInfoTask.execute();
    }

    /**
     * Hands the apps whose names hold the query, ignoring case, to the listener; an empty query
     * gives every app.
     */
    @Override
    public void searchAppInfo(String query, ISearchResultListener searchResultListener) {
        List<CommLockInfo> results = new ArrayList<>();
        // For example, the query "cam" matches both "Camera" and "Webcam".
        String lowerQuery = query.toLowerCase();
        for (CommLockInfo info : mCommLockInfos) {
            if (info.getAppName().toLowerCase().contains(lowerQuery)) {
                results.add(info);
            }
        }
        searchResultListener.onSearchResult(results);
    }

    @Override
    public void onDestroy() {
        if (mLoadAppInfoTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so no result is stored or sent
            // after this.
            mLoadAppInfoTask.cancel(true);
        }
        // Cleared so that a result that still arrives has no view to call.
        mView = null;
    }

    private class LoadAppInfoTask extends AsyncTask<Void, Void, List<CommLockInfo>> {

        private final Context mContext;

        LoadAppInfoTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<CommLockInfo> doInBackground(Void... params) {
            // Runs on a worker thread; only the package manager and AppPrefs are read here.
            PackageManager pm = mContext.getPackageManager();
            // Matches the activities that the launcher shows, so only apps a user can open are
            // listed.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<CommLockInfo> infos = new ArrayList<>();
            Set<String> packages = new HashSet<>();
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(launcher, 0)) {
                String packageName = resolveInfo.activityInfo.packageName;
                // An app with several launcher activities is listed once.
                if (packageName.equals(mContext.getPackageName()) || packages.contains(packageName)) {
                    continue;
                }
                // The set records packages already added; checking it costs the same however many
                // are in it.
                packages.add(packageName);
                infos.add(new CommLockInfo(packageName, resolveInfo.loadLabel(pm).toString(),
                        AppPrefs.isAppLocked(mContext, packageName)));
            }
            // Sorted ignoring case, so "apple" comes before "Banana".
            Collections.sort(infos, new Comparator<CommLockInfo>() {
                @Override
                public int compare(CommLockInfo lhs, CommLockInfo rhs) {
                    return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
                }
            });
            return infos;
        }

        @Override
        protected void onPostExecute(List<CommLockInfo> commLockInfos) {
            // Stored on the main thread before the view is told, so searches from then on see the
            // full list.
            mCommLockInfos = commLockInfos;
            if (mView != null) {
                mView.loadAppInfoSuccess(commLockInfos);
            }
        }
    }
}
