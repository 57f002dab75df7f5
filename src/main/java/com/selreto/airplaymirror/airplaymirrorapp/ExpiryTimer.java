/*
 * Counts down ten seconds in one-second ticks, doing nothing on each tick, then calls
 * MainActivity.exitApplication.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.CountDownTimer;

final class ExpiryTimer extends CountDownTimer {

	private MainActivity activity;

	ExpiryTimer(MainActivity mainActivity, long millisInFuture, long countDownInterval) {
		super(10000, 1000);
		activity = mainActivity;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
	}

	@Override
	public final void onFinish() {
		activity.exitApplication();
	}
}
