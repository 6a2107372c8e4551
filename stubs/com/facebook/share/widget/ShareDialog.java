// Stand-in for the Facebook ShareDialog: hands the link to the system share sheet instead.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
	private ShareDialog() {
	}

	/** Opens the system chooser to send the link as plain text. */
	public static void show(Activity activity, ShareLinkContent content) {
		Uri url = content.getContentUrl();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, url == null ? "" : url.toString());
		activity.startActivity(Intent.createChooser(send, null));
	}
}
