/*
 * Handles a dialog button by opening a market: URI built from the activity's package name, with
 * DemoLimitTask supplying that activity.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The Install Pro Version button opens the app's store page.
 */
final class InstallProClickListener implements DialogInterface.OnClickListener {
	private DemoLimitTask task;

	InstallProClickListener(DemoLimitTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		task.activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + task.activity.getPackageName())));
	}
}
