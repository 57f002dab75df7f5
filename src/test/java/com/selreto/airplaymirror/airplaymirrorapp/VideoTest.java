/*
 * Tests how MainActivity handles a client's media arriving through the SDK callbacks. A setup
 * frame (SPS, PPS, IDR) followed by two IDR frames is decoded, each frame is acknowledged, and the
 * texture view is sized to 1280 by 720 within the first display area. Poster frames of types 2 and
 * 3 show a still picture or an animation. Playback notices switch the play button, freeze and
 * resume the playback clock, and publish the title. shouldDropFrame is called directly against a
 * set reference time.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Mirrored video, posters and playback notices. */
public class VideoTest extends ReceiverTest {
	/**
	 * Each array is eight bytes led by the start code 0, 0, 0, 1; the setup frame is all three
	 * joined, 24 bytes.
	 */
	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
	private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00};

	private void video(long id, int type, byte[] data, long frameId) {
		// Every frame claims 1280 by 720 and repeats frameId in three argument slots. In these
		// tests, type 1 is the setup frame, 0 a following frame, and 2 and 3 posters.
		send(() -> sdk.CBReceiveVideo(id, 1, type, 0, 1280, 720, ByteBuffer.wrap(data), data.length, frameId, 0, frameId, frameId));
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void mirroredVideoIsDecodedAcknowledgedAndLaidOut() throws Exception {
		ClientSession s = join(7, "Phone");
		// The view gets a SurfaceTexture before CBInitVideo, so one is present when the decoder is
		// set up.
		s.textureView.setSurfaceTexture(new SurfaceTexture(0));
		send(() -> sdk.CBInitVideo(7, 1280, 720, 0, 0));
		video(7, 1, concat(SPS, PPS, IDR), 1);
		video(7, 0, IDR, 2);
		video(7, 0, IDR, 3);
		// Both are polled, since acknowledgements and the session size are set from the decoder
		// thread and may land at different times.
		await(() -> sdk.videoAcks.size() == 3 && s.width > 0);
		assertEquals(Arrays.asList(1L, 2L, 3L), sdk.videoAcks);
		assertEquals(1280, s.width);
		assertEquals(720, s.height);
		assertEquals(1, s.overlay.type);
		assertEquals(View.INVISIBLE, s.overlay.getVisibility());
		MainActivity.DisplayArea area = activity.displayAreas[0];
		// Example: a 1920 by 1080 area gives min(1920, 1080*16/9 = 1920) = 1920, and a 1000 by
		// 1000 area gives min(1000, 1777) = 1000; the delta of 1 allows integer rounding.
		assertEquals(Math.min(area.w, area.h * 16 / 9), s.textureView.getLayoutParams().width, 1);

		// The setup frame's SPS and PPS configure the decoder, each with its start code.
		MediaFormat format = ReflectionHelpers.getField(s.videoDecoder, "format");
		assertArrayEquals(SPS, Arrays.copyOf(format.getByteBuffer("csd-0").array(), SPS.length));
		assertArrayEquals(PPS, Arrays.copyOf(format.getByteBuffer("csd-1").array(), PPS.length));

		VideoDecoder decoder = s.videoDecoder;
		send(() -> sdk.CBDeinitVideo(7, 0, 0));
		assertNull(s.videoDecoder);
		// The decoder thread has ended by the time the deinit callback returns and send finishes.
		assertFalse(decoder.isAlive());
	}

	@Test
	public void lateFramesMayBeDropped() {
		ClientSession s = join(7, "Phone");
		s.referenceTime = 10.0;
		// With the reference at 10.0, a frame at 9.0 (one second behind) is dropped but one at 9.8
		// is kept, so the limit lies between 0.2 and 1. A false first argument or a negative time
		// never drops a frame.
		assertTrue(s.shouldDropFrame(true, 0, 9.0));
		assertFalse(s.shouldDropFrame(true, 0, 9.8));
		assertFalse(s.shouldDropFrame(false, 0, 9.0));
		assertFalse(s.shouldDropFrame(true, 0, -1.0));
	}

	@Test
	public void postersShowPictureOrAudioAnimation() throws Exception {
		ClientSession s = join(7, "Phone");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		video(7, 2, jpeg.toByteArray(), 4);
		// Type 2 shows the JPEG as a still bitmap, 32 pixels wide, and keeps the play button
		// hidden.
		assertEquals(2, s.overlay.type);
		assertEquals(32, s.overlay.bitmap.getWidth());
		assertEquals(View.VISIBLE, s.overlay.getVisibility());
		assertEquals(View.INVISIBLE, s.playButton.getVisibility());

		video(7, 3, jpeg.toByteArray(), 5);
		assertEquals(3, s.overlay.type);
		// Type 3 adds the animation; the next type 2 poster clears it. All three posters are
		// acknowledged in order.
		assertNotNull(s.overlay.gifA);

		video(7, 2, jpeg.toByteArray(), 6);
		assertNull(s.overlay.gifA);
		assertEquals(Arrays.asList(4L, 5L, 6L), sdk.videoAcks);
	}

	@Test
	public void noticesDriveControlsClockAndClientInfo() throws Exception {
		ClientSession s = join(7, "Phone");
		// In this test, notice 1 marks metadata available and shows the animated overlay, 2 shows
		// the play button and resumes, 3 pauses, 4 hides the controls, and 13 publishes the title.
		send(() -> sdk.CBNotify(7, 1));
		assertTrue(s.metadataAvailable);
		assertEquals(View.VISIBLE, s.overlay.getVisibility());
		assertNotNull(s.overlay.gifA);
		send(() -> sdk.CBNotify(7, 2));
		assertEquals(View.VISIBLE, s.playButton.getVisibility());

		send(() -> sdk.CBNotify(7, 3));
		assertTrue(s.paused);
		double held = sdk.CBGetCurrentPlaybackTime(7);
		Thread.sleep(60);
		// While paused, the playback time is frozen: two readings 60 ms apart are equal.
		assertEquals(held, sdk.CBGetCurrentPlaybackTime(7), 0);
		send(() -> sdk.CBNotify(7, 2));
		assertFalse(s.paused);
		// Resuming adds the paused span, at least the 60 ms slept, to playbackOffset, so the clock
		// carries on within 0.5 of the held value.
		assertTrue(s.playbackOffset.get() >= 60);
		assertEquals(held, sdk.CBGetCurrentPlaybackTime(7), 0.5);

		send(() -> sdk.CBNotify(7, 4));
		assertEquals(View.INVISIBLE, s.playButton.getVisibility());
		assertFalse(s.metadataAvailable);

		s.title = "Song";
		send(() -> sdk.CBNotify(7, 13));
		assertEquals("Song", s.titleLabel.getText().toString());
		// The title appears both in the session's label and in the side panel list's first row.
		assertEquals("Song", ((TextView) activity.recyclerView.getView(0, null, null)).getText());
	}
}
