/*
 * Starts the native mirroring server from stored preferences. It picks the server name, calls
 * Init, then sends the password type, mirroring quality and YouTube bandwidth to the library and
 * stores broadcast as on. Nothing runs unless both the preferences and the SDK object exist.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

final class InitServerRunnable implements Runnable {
	private MainActivity activity;

	InitServerRunnable(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void run() {
		if (activity.preferences != null && activity.sdk != null) {
			String serverName = activity.preferences.getString("deviceName", "");
			SharedPreferences.Editor editor = activity.preferences.edit();
			// An empty or missing name falls back to the device model, which is saved for later
			// starts.
			if (serverName.isEmpty()) {
				serverName = Build.MODEL;
				editor.putString("deviceName", serverName);
				editor.commit();
			}

			int retCode = activity.sdk.Init(serverName);
			if (retCode < 0) {
				Toast.makeText(activity.getApplicationContext(),
						"Internal Error", Toast.LENGTH_SHORT).show();
				activity.finish();
			}
			// Set the Existing Preferences
			boolean hasPassCode = activity.preferences.getBoolean("passCode", false);
			activity.sdk.SetPasswordType(hasPassCode ? 2 : 0);
			String quality = activity.preferences.getString("mirrorQuality", "1");
			// A stored value that is not an integer makes parseInt throw out of run.
			activity.sdk.SetMirroringQuality(Integer.parseInt(quality));
			String ytBandwidth = activity.preferences.getString("youtubeBandwidth", "2");
			activity.sdk.SetYouTubeBandwidth(Integer.parseInt(ytBandwidth));
			editor.putBoolean("broadCast", true);
			editor.commit();
		}
	}
}
