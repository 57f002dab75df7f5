/*
 * Decodes one session's AAC stream on its own thread. Another thread puts frames into frameQueue;
 * run() copies each one into a MediaCodec decoder, acknowledges it to the library by frameId, and
 * writes the decoded PCM straight to an AudioTrack. The sample rate and channel count come from
 * the setup bytes when run() starts, so the codec and track exist only while run() executes, and
 * its finally block releases them. release() ends the loop by clearing running and interrupting
 * the poll, then waits up to a second for the thread to end.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AAC decoder thread of one session. It decodes the frames queued in frameQueue, acknowledges
 * each, and plays the PCM through its own AudioTrack, until release().
 */
public final class AudioDecoderThread extends Thread {
	/**
	 * The standard AAC sampling-frequency table, indexed by the 4-bit rate index in the setup
	 * bytes; index 4 is 44100.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * The library's audio callback fills this queue, and only run() drains it. It has no practical
	 * bound, so frames pile up if decoding stalls.
	 */
	public final BlockingQueue<FrameData> frameQueue = new LinkedBlockingQueue<>();
	private final byte[] setup;
	private final ClientSession session;
	private final boolean realtime;
	/**
	 * Volatile because release() clears it on another thread while run() reads it on every pass of
	 * the loop.
	 */
	private volatile boolean running = true;

	/** setup is the AudioSpecificConfig: 5 bits object type, 4 bits rate index, 4 bits channels. */
	public AudioDecoderThread(byte[] setup, ClientSession session, boolean realtime) {
		this.setup = setup;
		this.session = session;
		this.realtime = realtime;
	}

	/** Ends the thread; the codec and track are freed on it. */
	public void release() {
		running = false;
		interrupt();
		try {
			// Waits at most a second, so the codec and track may still be alive when this returns
			// if the thread has not finished.
			join(1000);
		} catch (InterruptedException e) {
		}
	}

	/** A started 16-bit PCM track on the music stream; realtime streams ask for low latency. */
	static AudioTrack openTrack(int rate, int channels, boolean realtime) {
		AudioFormat format = new AudioFormat.Builder().setSampleRate(rate)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setChannelMask(channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO)
				.build();
		AudioTrack track = new AudioTrack.Builder().setAudioFormat(format)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
				.setBufferSizeInBytes(rate * channels * 2 / 5)
				.setPerformanceMode(realtime ? AudioTrack.PERFORMANCE_MODE_LOW_LATENCY
						: AudioTrack.PERFORMANCE_MODE_NONE)
				.build();
		track.play();
		return track;
	}

	@Override
	public void run() {
		// The rate index spans the low 3 bits of byte 0 and the top bit of byte 1. Byte 1 is
		// masked before the shift so that a set sign bit gives 1 and not -1. For 0x12 0x10 this is
		// (2 << 1) | 0 = 4, which is 44100 Hz.
		int rate = SAMPLE_RATES[(setup[0] & 7) << 1 | (setup[1] & 0xff) >> 7];
		// The channel count is in bits 3 to 6 of byte 1: (0x10 >> 3) & 15 = 2. openTrack treats
		// any value other than 1 as stereo.
		int channels = (setup[1] >> 3) & 15;
		MediaCodec codec = null;
		AudioTrack track = null;
		try {
			MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
			// csd-0 hands the setup bytes to the decoder as the codec-specific data it needs
			// before its first frame.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(setup));
			codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
			codec.configure(format, null, null, 0);
			codec.start();
			track = openTrack(rate, channels, realtime);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (running) {
				// The poll is kept short so that the output drain below and the running check both
				// happen at least every 20 ms, even when no input arrives.
				FrameData frame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
				if (frame != null) {
					// Waits up to 100 ms for a free input buffer. If none comes, the frame is
					// skipped but is still acknowledged below.
					int in = codec.dequeueInputBuffer(100000L);
					if (in >= 0) {
						ByteBuffer input = codec.getInputBuffer(in);
						// duplicate() gives the copy its own position and limit, so the library's
						// buffer state is not moved. Only the first size bytes are taken.
						ByteBuffer data = frame.buffer.duplicate();
						data.position(0).limit(frame.size);
						input.clear();
						input.put(data);
						// Seconds become microseconds for the codec; for example, 1.5 s becomes
						// 1500000.
						codec.queueInputBuffer(in, 0, frame.size, (long) (frame.presentationTime * 1000000), 0);
					}
					// The acknowledgement comes after the copy, because the buffer belongs to the
					// library until then. It is sent whether or not the frame was queued.
					session.sdk.AudioFrameComplete(session.sessionId, frame.frameId);
				}
				int out;
				// A timeout of 0 drains every ready output buffer without blocking. Any negative
				// result, meaning no buffer or a format or buffer change notice, ends the drain.
				while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
					byte[] pcm = new byte[info.size];
					ByteBuffer output = codec.getOutputBuffer(out);
					output.position(info.offset);
					output.get(pcm);
					// This overload blocks until the data is queued, so the track's playback pace
					// also paces decoding on this thread.
					track.write(pcm, 0, pcm.length);
					codec.releaseOutputBuffer(out, false);
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			// Any codec or track failure ends decoding for this session; the finally block still
			// frees whatever was created.
			Log.v("imirror", "Audio decoder failed", e);
		} finally {
			if (codec != null)
				codec.release();
			if (track != null)
				track.release();
		}
	}
}
