package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.zaltedor.antivirus.security.android.av.receivers.InstallServiceReceiver;

/**
 * Warns that a newly installed app is malicious and offers to uninstall it.
 * Opened by InstallServiceReceiver with the package name in EXTRA_PCK_NAME.
 */
public class ThreatDialogActivity extends Activity {

	/**
	 * Shows the warning at once. The activity has no layout of its own, only this dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String packageName = getIntent().getStringExtra(InstallServiceReceiver.EXTRA_PCK_NAME);

		SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.ic_status_threat)
				.setTitleText(getString(R.string.status_threat))
				.setContentText(packageName + " " + getString(R.string.notifinstall_is_malicious))
				.setConfirmText(getString(R.string.uninstall))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// The system shows its own uninstall prompt for this package, and the app
						// is removed only if the user confirms there.
						startActivity(new Intent(Intent.ACTION_DELETE,
								Uri.parse("package:" + packageName)));
						// Dismissed before finish so no dialog window outlives the activity. Both
						// buttons end the same way.
						sDialog.dismiss();
						finish();
					}
				})
				.setCancelText(getString(R.string.cancel))
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						finish();
					}
				});
		// Only the two buttons close the dialog, so the activity never stays open without it.
		dialog.setCancelable(false);
		dialog.show();
	}
}
