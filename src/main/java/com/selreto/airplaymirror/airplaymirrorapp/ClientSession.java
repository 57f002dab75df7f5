/*
 * Holds one connected client's state. The library's callback threads write it, while the UI and
 * the clock timer read it, which is why so many fields are volatile. A new session either takes
 * over the views of the previous session in its slot, or creates them and adds them to the
 * activity's content view and to the VideoTransformer; either way it then starts a one-second
 * ClockTask. resetAudio() and MainActivity.onPcmAudio both lock the session to guard pcmTrack.
 * stop() cancels the clock, ends both decoders, and finally drops the PCM output.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.media.AudioTrack;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmero.airmirror.airmirroandroidapp.GalmeroAirMirrorSDK;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One connected client: its decoders, its views in the content area and its playback clock.
 */
public final class ClientSession {
	/** A decoded frame this many seconds behind the newest frame's reference time is late. */
	private static final double LATE_SECONDS = 0.5;

	public long sessionId;
	public String clientName;
	public String clientLabel;
	public String title;
	public MainActivity activity;
	public GalmeroAirMirrorSDK sdk;
	/**
	 * Volatile so that a decoder set or cleared on one thread is seen by the others.
	 */
	public volatile VideoDecoder videoDecoder;
	public volatile AudioDecoderThread audioDecoder;
	public TextureView textureView;
	public View posterView;
	public OverlayView overlay;
	public TextView titleView;
	public TextView titleLabel;
	public OutlineView borderView;
	public LinearLayout controlsView;
	public ImageButton playButton;
	public volatile int width;
	public volatile int height;
	public volatile boolean keyFrame;
	/**
	 * The reference time of the newest frame, which shouldDropFrame compares decoded frames
	 * against.
	 */
	public volatile double referenceTime;
	/** The presentation time, in seconds, of the newest frame. */
	public volatile double position;
	public volatile double duration;
	public volatile boolean audioEnabled;
	public volatile boolean metadataAvailable;
	public volatile boolean paused;
	public volatile long pauseTime;
	/** Milliseconds spent paused since the clock was reset. */
	public final AtomicLong playbackOffset = new AtomicLong();
	/**
	 * The wall-clock millisecond from which playback time counts; getPlaybackTime subtracts both
	 * this and playbackOffset from the current time.
	 */
	volatile long clockStart = System.currentTimeMillis();
	/**
	 * Guarded by this session's lock. MainActivity.onPcmAudio creates and replaces it, and
	 * resetAudio releases it.
	 */
	AudioTrack pcmTrack;
	/**
	 * Its timer thread runs ClockTask until stop() cancels it.
	 */
	private final Timer clock = new Timer();

	/**
	 * Takes the views of the slot's previous session, or makes them in the activity's content
	 * view for a new slot. Must run on the UI thread.
	 */
	ClientSession(MainActivity act, long id, String name, ClientSession previous, int slot) {
		activity = act;
		sdk = act.sdk;
		sessionId = id;
		clientName = name;
		clientLabel = name;
		title = name;
		// Reusing the slot's views keeps the content view from growing with every reconnect and
		// keeps the views' slot index and VideoTransformer entry unchanged.
		if (previous != null) {
			textureView = previous.textureView;
			posterView = previous.posterView;
			overlay = previous.overlay;
			titleView = previous.titleView;
			titleLabel = previous.titleLabel;
			borderView = previous.borderView;
			controlsView = previous.controlsView;
			playButton = previous.playButton;
		} else {
			textureView = new TextureView(act);
			posterView = new View(act);
			posterView.setBackgroundResource(R.color.poster);
			overlay = new OverlayView(act);
			titleView = new TextView(act);
			titleView.setTextColor(act.getResources().getColor(R.color.offWhite));
			titleLabel = new TextView(act);
			titleLabel.setTextColor(act.getResources().getColor(R.color.offWhite));
			borderView = new OutlineView(act);
			controlsView = new LinearLayout(act);
			playButton = new ImageButton(act);
			controlsView.addView(titleLabel);
			controlsView.addView(playButton);
			// The video and overlay views carry the same tag, whose index is the slot that
			// VideoTransformer's lists follow.
			OverlayTag tag = new OverlayTag();
			tag.index = slot;
			textureView.setTag(tag);
			overlay.setTag(tag);
			// The poster, video and overlay share one set of layout parameters, so they move as one.
			FrameLayout.LayoutParams video = new FrameLayout.LayoutParams(0, 0);
			act.contentView.addView(posterView, video);
			act.contentView.addView(textureView, video);
			act.contentView.addView(overlay, video);
			// The height stays 0 until a layout sets it, and the width follows the text.
			act.contentView.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			act.contentView.addView(borderView, new FrameLayout.LayoutParams(0, 0));
			act.contentView.addView(controlsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			// Appends to VideoTransformer's lists. Their index matches the slot only because
			// onClientJoined creates new slots strictly in order 0, 1, 2 and so on.
			act.videoTransformer.add(textureView);
		}
		// These are reset on reuse too, so a previous client's overlay and play button do not show
		// for the new client.
		overlay.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		titleLabel.setText(title);
		// The first tick runs at once and then repeats every 1000 ms until stop() cancels the
		// timer.
		clock.schedule(new ClockTask(act, Calendar.getInstance(TimeZone.getTimeZone("UTC")), this), 0, 1000);
	}

	/** Starts the playback clock again and drops the PCM output. */
	public synchronized void resetAudio() {
		// Releasing under the lock keeps onPcmAudio from writing to a released track. The next PCM
		// packet opens a new track.
		if (pcmTrack != null) {
			pcmTrack.release();
			pcmTrack = null;
		}
		clockStart = System.currentTimeMillis();
		// Clearing the offset and the paused flag makes getPlaybackTime count from 0 again; a call
		// one second later returns about 1.0.
		playbackOffset.set(0);
		paused = false;
	}

	/**
	 * Whether a decoded frame is to be dropped: one that may be skipped and whose reference time
	 * lags the session's newest by more than LATE_SECONDS. A frame with no known time (below 0) is
	 * rendered.
	 */
	public boolean shouldDropFrame(boolean skip, long presentationTimeUs, double time) {
		// For example, with referenceTime 10.0 a frame at 9.4 lags by 0.6, which is more than 0.5,
		// so it is dropped when skip is true. A frame at 9.6 is kept.
		return skip && time >= 0 && referenceTime - time > LATE_SECONDS;
	}

	/** Ends the session's decoders, PCM output and clock. */
	void stop() {
		// Cancelled first so that no further clock tick is scheduled while the session is torn
		// down.
		clock.cancel();
		if (videoDecoder != null)
			videoDecoder.shutdown();
		videoDecoder = null;
		if (audioDecoder != null)
			audioDecoder.release();
		audioDecoder = null;
		// Besides restarting the clock, this releases any ALAC PCM track.
		resetAudio();
	}
}
