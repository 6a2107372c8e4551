/*
 * Declares the view and presenter pair for the app-lock list: the presenter loads app entries for
 * a context or searches them by query, reporting through a listener, and the view receives loaded
 * lists.
 */
package com.zaltedor.antivirus.security.android.mvp.contract;

import android.content.Context;

import com.zaltedor.antivirus.security.android.base.BasePresenter;
import com.zaltedor.antivirus.security.android.base.BaseView;
import com.zaltedor.antivirus.security.android.bean.CommLockInfo;
import com.zaltedor.antivirus.security.android.mvp.p.LockMainPresenter;

import java.util.List;

public interface LockMainContract {
    interface View extends BaseView<Presenter> {

        void loadAppInfoSuccess(List<CommLockInfo> commLockInfos);
    }

    interface Presenter extends BasePresenter {
         void loadAppInfo(Context context);
        void searchAppInfo(String query,
                           LockMainPresenter.ISearchResultListener searchResultListener);
        void onDestroy();
    }
}
