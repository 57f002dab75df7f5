/*
 * Calls notifyChanged on the recycler view's Wg when run.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class NotifyAdapterChangeRunnable implements Runnable {
	private MainActivity activity;

	NotifyAdapterChangeRunnable(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void run() {
		activity.recyclerView.Wg.notifyChanged();
	}
}
