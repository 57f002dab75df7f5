/*
 * Applies the activity's broadcastEnabled flag to the native library when run: true resumes
 * broadcasting, false stops it.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class BroadcastToggleRunnable implements Runnable {
	private MainActivity activity;

	BroadcastToggleRunnable(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void run() {
		if (activity.broadcastEnabled)
			activity.sdk.ResumeBroadcast();
		else
			activity.sdk.StopBroadcast();
	}
}
