/*
 * Passes the message captured at construction to MainActivity.applyText when run.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class ShowMessageRunnable implements Runnable {
	private MainActivity activity;
	private String message;

	ShowMessageRunnable(MainActivity mainActivity, String msg) {
		activity = mainActivity;
		message = msg;
	}

	@Override
	public final void run() {
		activity.applyText(message);
	}
}
