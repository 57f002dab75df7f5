/*
 * Builds MainActivity through Robolectric's setup() and prints the name in the side panel's text
 * field and whether broadcasting is on; it asserts nothing, so it passes unless setup throws.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the receiver: MainActivity under Robolectric, its host here, with the stand-ins of
 * stubs/. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverHost {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Receiver name: " + activity.recyclerView.textInput.getText());
		System.out.println("Broadcasting: " + (activity.broadcastEnabled ? "yes" : "no"));
	}
}
