/*
 * Robolectric tests of the receiver's audio paths, driven through the library's callbacks on
 * ReceiverTest's test SDK. A ShadowAudioTrack listener gathers every byte written to any
 * AudioTrack, together with the latest format, so tests can compare what was played. The tests
 * cover AAC setup and frames, an ALAC cookie followed by an uncompressed frame, music-stream
 * volume, and packets that arrive before setup and after deinit.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** AAC and ALAC audio, volume. */
public class AudioTest extends ReceiverTest {
	/**
	 * The decoder thread writes this and the test thread reads it, so the listener and playedBytes
	 * both lock it.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * The format of the latest write; volatile for the same cross-thread reason.
	 */
	private volatile AudioFormat playedFormat;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
		playedFormat = format;
	};

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	private void audio(long id, int type, byte[] data, long frameId) {
		// A direct buffer at position 0 whose limit is the data length.
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data).flip();
		// The types used below are 10 for AAC setup, 9 for AAC frames, 12 for the ALAC cookie and
		// 11 for ALAC frames.
		send(() -> sdk.CBReceiveAudio(id, 0, type, buffer, data.length, 0, 0, frameId, null, null, null));
	}

	private int playedBytes() {
		synchronized (played) {
			return played.size();
		}
	}

	@Test
	public void aacFramesAreDecodedAcknowledgedAndPlayed() throws Exception {
		ClientSession s = join(3, "Phone");
		// AAC LC, 44100 Hz, two channels
		audio(3, 10, new byte[] {0x12, 0x10}, 1);
		// The setup packet is acknowledged at once, before any frame arrives.
		assertEquals(Arrays.asList(1L), sdk.audioAcks);
		audio(3, 9, new byte[] {1, 2, 3, 4}, 2);
		audio(3, 9, new byte[] {5, 6, 7, 8}, 3);
		// The decoder runs on its own thread, so the test waits for all three acknowledgements and
		// 8 played bytes.
		await(() -> sdk.audioAcks.size() == 3 && playedBytes() == 8);
		assertEquals(Arrays.asList(1L, 2L, 3L), sdk.audioAcks);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, played.toByteArray());
		// Both values follow from the setup bytes: the rate index (0x12 & 7) << 1 | 0x10 >> 7 = 4,
		// and the channel count (0x10 >> 3) & 15 = 2.
		assertEquals(44100, playedFormat.getSampleRate());
		assertEquals(2, playedFormat.getChannelCount());
	}

	@Test
	public void alacFrameIsDecodedToPcmAtTheCookiesFormat() {
		join(3, "Phone");
		// A 36-byte cookie whose last int is 22050; the test expects the frames it describes to
		// play at 22050 Hz mono.
		ByteBuffer cookie = ByteBuffer.allocate(36).putInt(36).put("alac".getBytes()).putInt(0)
				.putInt(4).put((byte) 0).put((byte) 16).put((byte) 40).put((byte) 10).put((byte) 14)
				.put((byte) 1).putShort((short) 255).putInt(0).putInt(0).putInt(22050);
		audio(3, 12, cookie.array(), 1);
		short[] samples = {1000, -1000, 32767, -32768};
		audio(3, 11, uncompressedAlacFrame(samples), 2);

		// The expected output is the samples as 16-bit little-endian PCM, so 1000 becomes the
		// bytes E8 03.
		ByteBuffer pcm = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		for (short sample : samples)
			pcm.putShort(sample);
		// The comparison runs without waiting, unlike the AAC test, so the PCM must already be
		// written when send returns.
		assertArrayEquals(pcm.array(), played.toByteArray());
		assertEquals(22050, playedFormat.getSampleRate());
		assertEquals(1, playedFormat.getChannelCount());
		assertEquals(Arrays.asList(1L, 2L), sdk.audioAcks);
	}

	/** One mono element, not compressed: header, raw 16-bit samples, then the END tag. */
	private static byte[] uncompressedAlacFrame(short[] samples) {
		// The bits are built as a string of '0' and '1' characters and packed afterwards.
		StringBuilder bits = new StringBuilder("000" + "0000" + "000000000000" + "0" + "00" + "1");
		for (short sample : samples)
			bits.append(String.format("%16s", Integer.toBinaryString(sample & 0xffff)).replace(' ', '0'));
		bits.append("111");
		// Rounds up to whole bytes: 23 + 64 + 3 = 90 bits need 12 bytes, and the unused trailing
		// bits stay 0.
		byte[] frame = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				frame[i / 8] |= 0x80 >> (i % 8);
		return frame;
	}

	@Test
	public void volumeIsSetAndReportedOnTheMusicStream() {
		join(3, "Phone");
		send(() -> sdk.CBInitAudio(3, 0, 0, 0, 16, 2));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		send(() -> sdk.CBVolumeLevel(3, 15.5f));
		// The expected level scales the 0 to 30 input to the stream's range and truncates. If max
		// were 15, 15.5 × 15 / 30 = 7.75 becomes 7, and the reported value is 30 × 7 / 15 = 14,
		// not 15.5.
		int level = (int) (15.5f * max / 30f);
		assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(30 * level / max, sdk.CBGetVolumeLevel(3), 0f);
	}

	@Test
	public void packetBeforeSetupIsOnlyAcknowledgedAndAudioSwitchesOff() {
		ClientSession s = join(3, "Phone");
		// A type 11 packet before any setup is acknowledged but plays nothing.
		audio(3, 11, new byte[] {1, 2, 3, 4}, 1);
		assertEquals(Arrays.asList(1L), sdk.audioAcks);
		assertEquals(0, playedBytes());

		send(() -> sdk.CBInitAudio(3, 0, 0, 0, 16, 2));
		// After init and the setup packet the session holds a decoder thread, and deinit must end
		// it.
		audio(3, 10, new byte[] {0x12, 0x10}, 2);
		AudioDecoderThread decoder = s.audioDecoder;
		assertTrue(s.audioEnabled);
		send(() -> sdk.CBDeinitAudio(3, 0, 10));
		assertFalse(s.audioEnabled);
		assertNull(s.audioDecoder);
		// The thread has ended by the time CBDeinitAudio returns.
		assertFalse(decoder.isAlive());
		assertEquals(1.0f, sdk.CBGetVolumeLevel(3), 0f);
	}
}
