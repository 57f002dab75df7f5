/*
 * Tests the two dialogs the SDK callbacks can raise. A passcode request shows the client's name
 * and a five-digit code, and that same code is handed back through SetPassword. The demo-limit
 * dialog's positive button opens the app's store page and keeps the activity running, while its
 * negative button finishes the activity. Left alone, the demo-limit dialog still ends the activity
 * after ten seconds.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The passcode dialog and the demo limit. */
public class DialogsTest extends ReceiverTest {
	@Test
	public void passcodeIsShownAndHandedToTheLibrary() {
		join(5, "Phone");
		send(() -> sdk.CBPasswordRequested(5, "Passcode"));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Passcode", dialog.getTitle().toString());
		String[] lines = dialog.getMessage().toString().split("\n");
		assertEquals("Phone", lines[0]);
		// The message's second line is the generated code; it must be the exact string the Sdk
		// recorded from SetPassword.
		assertTrue(lines[1].matches("\\d{5}"));
		assertEquals(lines[1], sdk.passwords.get(0));
	}

	@Test
	public void demoLimitOffersStoreOrExit() {
		send(() -> sdk.CBTrialLimitReached());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Demo Limit Reached! Application Exiting!!", shadowOf(alert).getMessage().toString());

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click only posts work to the main looper; idle() runs it so the started activity can
		// be read.
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		// The store button leaves the app open; only the negative button finishes it.
		assertFalse(activity.isFinishing());

		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void demoLimitEndsTheAppTenSecondsLater() {
		send(() -> sdk.CBTrialLimitReached());
		// Nine seconds in, the activity must still run, and eleven seconds in it must be
		// finishing, which brackets the timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}
}
