/*
 * Declares the view and presenter pair for the main app list: the presenter loads all app entries
 * (with a refresh flag) or only locked ones, and hands results to the view's loadAppInfoSuccess.
 */
package com.zaltedor.antivirus.security.android.mvp.contract;

import android.content.Context;

import com.zaltedor.antivirus.security.android.base.BasePresenter;
import com.zaltedor.antivirus.security.android.base.BaseView;
import com.zaltedor.antivirus.security.android.bean.CommLockInfo;

import java.util.List;

public interface MainContract {

    interface View extends BaseView<Presenter> {
        void loadAppInfoSuccess(List<CommLockInfo> commLockInfos);
    }

    interface Presenter extends BasePresenter {
        void loadAppInfo(Context context, boolean isRefresh);
        void loadLockAppInfo(Context context);
        void onDestroy();
    }
}
