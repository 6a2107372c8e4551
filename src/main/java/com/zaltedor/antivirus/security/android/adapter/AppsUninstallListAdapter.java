/*
 * Backs a list of suspicious apps. setItems hands in the list, and getView binds each row's icon,
 * name and short-form size. Each row's Uninstall button opens the system uninstall screen for that
 * package, then takes the app out of the same list and redraws.
 */
package com.zaltedor.antivirus.security.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the suspicious apps, each with an Uninstall button that asks the system to remove it.
 */
public class AppsUninstallListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty so getCount works before setItems is first called.
	 */
	private List<AppsListItem> mItems = new ArrayList<AppsListItem>();

	public AppsUninstallListAdapter(Context context) {
		mContext = context;
	}

	public void setItems(List<AppsListItem> items) {
		// The caller's list object is kept, not copied, so the removals on click also change that
		// list.
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public AppsListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a new row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_uninstall_app, parent, false);
		}
		final AppsListItem app = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageDrawable(app.getApplicationIcon());
		((TextView) convertView.findViewById(R.id.tv_app_name)).setText(app.getApplicationName());
		((TextView) convertView.findViewById(R.id.tv_app_size)).setText(
				Formatter.formatShortFileSize(mContext, app.getAppSize()));
		// The listener is set again on every bind, because a recycled row may now show another
		// app.
		convertView.findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The system asks the user to confirm; the row leaves the list at once.
				mContext.startActivity(new Intent(Intent.ACTION_DELETE,
						Uri.parse("package:" + app.getPackageName())));
				// Removes by object, so the right item goes even if positions have shifted since
				// the row was bound.
				mItems.remove(app);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
