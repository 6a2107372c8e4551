/*
 * Shows the app lock list. onCreate sets up the adapter, then the presenter, then the search
 * watcher, and only then starts the load. The presenter answers through loadAppInfoSuccess, which
 * fills the list. Each edit of the search field asks the presenter for the matching apps, and the
 * result replaces the list. Ticking a row's box updates that shared item and stores its lock state
 * through AppPrefs. onDestroy lets the presenter cancel its load and drop this view.
 */
package com.zaltedor.antivirus.security.android.module.lock;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.bean.CommLockInfo;
import com.zaltedor.antivirus.security.android.mvp.contract.LockMainContract;
import com.zaltedor.antivirus.security.android.mvp.p.LockMainPresenter;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The app lock list: every launchable app with a check box that locks it, and a search field.
 */
public class LockMainActivity extends Activity implements LockMainContract.View {

	private LockMainPresenter mPresenter;
	private LockListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_main);

		// The adapter is attached before the load starts, so the loaded list has somewhere to go.
		mAdapter = new LockListAdapter();
		((ListView) findViewById(R.id.lv_apps)).setAdapter(mAdapter);
		mPresenter = new LockMainPresenter(this);

		EditText etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The search runs over the presenter's loaded list and answers at once. Until the
				// load ends that list is empty, and when the load ends the full list replaces any
				// filtered one.
				mPresenter.searchAppInfo(s.toString(), new LockMainPresenter.ISearchResultListener() {
					@Override
					public void onSearchResult(List<CommLockInfo> commLockInfos) {
						mAdapter.setItems(commLockInfos);
					}
				});
			}
		});

		// Started last, after the listeners are set.
		mPresenter.loadAppInfo(this);
	}

	@Override
	public void loadAppInfoSuccess(List<CommLockInfo> commLockInfos) {
		mAdapter.setItems(commLockInfos);
	}

	@Override
	protected void onDestroy() {
		// Lets the presenter cancel a load still running and drop its link to this activity, so no
		// result reaches it after it is destroyed.
		mPresenter.onDestroy();
		super.onDestroy();
	}

	private class LockListAdapter extends BaseAdapter {

		/**
		 * Empty until the first setItems, so the list shows no rows before then.
		 */
		private List<CommLockInfo> mItems = new ArrayList<CommLockInfo>();

		void setItems(List<CommLockInfo> items) {
			// Holds the list it is given, the same item objects the presenter keeps.
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public CommLockInfo getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LockMainActivity.this).inflate(R.layout.item_lock_app, parent, false);
			}
			final CommLockInfo info = getItem(position);
			ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
			// The package may have gone since the list was loaded; its row then shows the default
			// icon.
			try {
				ivIcon.setImageDrawable(getPackageManager().getApplicationIcon(info.getPackageName()));
			} catch (PackageManager.NameNotFoundException e) {
				ivIcon.setImageDrawable(getPackageManager().getDefaultActivityIcon());
			}
			((TextView) convertView.findViewById(R.id.tv_app_name)).setText(info.getAppName());

			CheckBox cbLock = (CheckBox) convertView.findViewById(R.id.cb_lock);
			// The listener of a recycled row is dropped before its box is set for this app.
			cbLock.setOnCheckedChangeListener(null);
			cbLock.setChecked(info.isLocked());
			cbLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Changing the shared item keeps the box right when a later search shows this
					// app again; the saved state is what the next load reads.
					info.setLocked(isChecked);
					AppPrefs.saveLockedApp(LockMainActivity.this, info.getPackageName(), isChecked);
				}
			});
			return convertView;
		}
	}
}
