/*
 * Base for the receiver tests. Before each test it sets up MainActivity and replaces its sdk with
 * a subclass that records frame acknowledgements and passwords before passing them on. send runs a
 * callback on a new thread, joins it and then drains the main looper, so the UI work the callback
 * posted is done before the test asserts. await polls for results produced by decoder threads.
 * After each test the activity is destroyed, unless the test already destroyed it.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galmero.airmirror.airmirroandroidapp.GalmeroAirMirrorSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MainActivity as Robolectric starts it, with the sender's part played through the SDK's CB
 * methods from a thread of their own, as the native library calls them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReceiverTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	Sdk sdk;

	/** The SDK, with the acknowledgements and passwords it hands to the native library noted. */
	static final class Sdk extends GalmeroAirMirrorSDK {
		/**
		 * Copy-on-write lists, since entries are added from threads other than the test's while
		 * the test thread reads them.
		 */
		final List<Long> videoAcks = new CopyOnWriteArrayList<>();
		final List<Long> audioAcks = new CopyOnWriteArrayList<>();
		final List<String> passwords = new CopyOnWriteArrayList<>();

		Sdk(MainActivity activity) {
			super(activity);
		}

		@Override
		public int VideoFrameComplete(long sessionId, long frameId) {
			videoAcks.add(frameId);
			return super.VideoFrameComplete(sessionId, frameId);
		}

		@Override
		public int AudioFrameComplete(long sessionId, long frameId) {
			audioAcks.add(frameId);
			return super.AudioFrameComplete(sessionId, frameId);
		}

		@Override
		public int SetPassword(long sessionId, String password) {
			passwords.add(password);
			return super.SetPassword(sessionId, password);
		}
	}

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The Sdk is assigned only after setup(), so calls made during setup never appear in its
		// lists.
		activity.sdk = sdk = new Sdk(activity);
	}

	@After
	public void end() {
		// Some tests destroy the activity themselves, as leavingClosesTheReceiver does, so this is
		// skipped then.
		if (!activity.isDestroyed())
			controller.destroy();
	}

	/** Runs a call as the library would, from its own thread, then lets the UI thread catch up. */
	void send(Runnable call) {
		Thread thread = new Thread(call);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupted join fails the test instead of asserting with the callback
			// unfinished.
			throw new AssertionError(e);
		}
		// Joining first means everything the callback posted is already queued when idle() runs
		// the main looper.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ClientSession join(long id, String name) {
		send(() -> sdk.CBClientJoin(id, "client-" + id, name));
		// Returns the session MainActivity registered for this id in response to CBClientJoin.
		return MainActivity.find(id);
	}

	/** Waits for a decoder thread until the condition holds, then lets the UI thread catch up. */
	void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries 10 ms apart, about five seconds; on timeout it returns without failing
		// and leaves the caller's assertions to report it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		idle();
	}
}
