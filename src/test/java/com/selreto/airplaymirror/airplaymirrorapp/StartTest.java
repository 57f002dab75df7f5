/*
 * Tests the activity from start to end. Setup stores the model name and broadcasting on in
 * preferences, and a setup whose model name is empty shows an error toast and finishes. The side
 * panel's apply button, broadcast switch and close button update preferences, the receiver and the
 * drawer. A lost network drops every session, and destroying the activity closes the receiver,
 * after which SDK calls return -1.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Start, side panel, connection lost, end. */
public class StartTest extends ReceiverTest {
	@Test
	public void startsTheReceiverUnderTheModelName() {
		assertEquals(Build.MODEL, activity.preferences.getString("deviceName", null));
		assertTrue(activity.preferences.getBoolean("broadCast", false));
		assertEquals(Build.MODEL, activity.recyclerView.textInput.getText().toString());
		// Broadcasting already: the receiver is open and cannot resume.
		assertEquals(-1, sdk.ResumeBroadcast());
	}

	@Test
	public void failedInitShowsInternalErrorAndFinishes() {
		controller.destroy();
		// With the saved name cleared, the new activity falls back to Build.MODEL, set empty here,
		// and that setup ends in the Internal Error toast.
		activity.preferences.edit().clear().commit();
		ShadowBuild.setModel("");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("Internal Error", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sidePanelAppliesNameTogglesBroadcastAndCloses() {
		activity.recyclerView.textInput.setText("Living Room");
		activity.findViewById(R.id.apply).performClick();
		assertEquals("Living Room", activity.preferences.getString("deviceName", null));

		((Switch) activity.findViewById(R.id.broadcast)).performClick();
		assertFalse(activity.broadcastEnabled);
		assertFalse(activity.preferences.getBoolean("broadCast", true));
		// -1 here shows that turning the switch off already stopped broadcasting.
		assertEquals(-1, sdk.StopBroadcast());
		((Switch) activity.findViewById(R.id.broadcast)).performClick();
		// -1 again, now showing that turning the switch back on resumed broadcasting.
		assertEquals(-1, sdk.ResumeBroadcast());

		View drawer = activity.drawerLayout.getChildAt(1);
		// The gravity argument is 0; the drawer is the layout's second child, fetched above.
		activity.drawerLayout.aH(0);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		activity.findViewById(R.id.close).performClick();
		assertEquals(View.GONE, drawer.getVisibility());
	}

	@Test
	public void lostNetworkDropsEveryClient() {
		join(1, "Phone");
		join(2, "Tablet");
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Every registered network callback gets onLost with a null network, on a thread of its
		// own.
		send(() -> shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(null)));
		assertTrue(MainActivity.sessions.isEmpty());
		assertEquals(0, activity.recyclerView.getCount());
	}

	@Test
	public void leavingClosesTheReceiver() {
		// The receiver answers 0 while open, and -1 once destroy has closed it.
		assertEquals(0, sdk.ChangeServerName("Kitchen"));
		controller.pause().stop().destroy();
		assertEquals(-1, sdk.ChangeServerName("Kitchen"));
	}
}
