/*
 * Adapts MirrorCallback to MainActivity by forwarding each connection-lost notification to the
 * activity's onConnectionLost.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class ActivityCallback implements MirrorCallback {
	private MainActivity activity;

	ActivityCallback(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void onConnectionLost() {
		activity.onConnectionLost();
	}
}
