/*
 * Hosts every session. The library calls the public and static methods from its own threads, and
 * this class moves UI work onto the UI thread. It keeps the static sessions list and the per-slot
 * view owners, and lays the sessions out in a grid. A joining client takes the first slot whose
 * last session has left and reuses that slot's views. A drop stops the session at once, then
 * removes it on the UI thread. The static callbacks look up a session by id to change its
 * decoders, audio state and clock.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ef;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmero.airmirror.airmirroandroidapp.GalmeroAirMirrorSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receiver's screen: every client in its own area of the content view, and a side panel with
 * the receiver's name, the broadcast switch and the list of clients. The mirroring library calls
 * in through GalmeroAirMirrorSDK from its own threads.
 */
public class MainActivity extends Activity {
	/** The connected clients. Changed on the UI thread only. */
	public static final List<ClientSession> sessions = new CopyOnWriteArrayList<>();

	public GalmeroAirMirrorSDK sdk;
	public SharedPreferences preferences;
	/**
	 * Mirrors the broadcast switch and is saved under the broadCast key.
	 */
	public volatile boolean broadcastEnabled = true;
	VideoTransformer videoTransformer;
	DrawerLayout drawerLayout;
	ClientList recyclerView;
	FrameLayout contentView;
	/**
	 * Each layout replaces the whole array rather than changing it in place, so readers always see
	 * one complete layout.
	 */
	DisplayArea[] displayAreas = new DisplayArea[0];
	/**
	 * The height of the label strip under each area; it is 0 with one or two sessions.
	 */
	int labelHeight;
	/** Per slot, the last session that had its views. */
	private final List<ClientSession> slots = new ArrayList<>();
	private final MirrorCallback mirrorCallback = new ActivityCallback(this);
	/**
	 * Registered in onCreate and unregistered in onDestroy. onLost arrives on a
	 * ConnectivityManager thread, not the UI thread.
	 */
	private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onLost(Network network) {
			mirrorCallback.onConnectionLost();
		}
	};

	/** Where one client is shown, in the content view's pixels. */
	static final class DisplayArea {
		final int x, y, w, h;

		DisplayArea(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	/** The side panel's list of clients, with the panel's name field and placeholder. */
	final class ClientList extends ef {
		EditText textInput;
		View placeholderView;

		@Override
		public int getCount() {
			return sessions.size();
		}

		@Override
		public Object getItem(int position) {
			return sessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Session ids serve as stable row ids.
			return sessions.get(position).sessionId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row view when the list offers one.
			TextView row = convertView != null ? (TextView) convertView : new TextView(MainActivity.this);
			row.setTextColor(getResources().getColor(R.color.offWhite));
			row.setText(sessions.get(position).title);
			return row;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sdk = new GalmeroAirMirrorSDK(this);
		videoTransformer = new VideoTransformer(this);
		drawerLayout = findViewById(R.id.drawer);
		contentView = findViewById(R.id.content);
		recyclerView = new ClientList();
		recyclerView.textInput = findViewById(R.id.name);
		recyclerView.placeholderView = findViewById(R.id.placeholder);
		((ListView) findViewById(R.id.clients)).setAdapter(recyclerView);
		findViewById(R.id.apply).setOnClickListener(new SendTextOnClickListener(this));
		findViewById(R.id.close).setOnClickListener(new ToggleDrawerListener(this));
		((Switch) findViewById(R.id.broadcast)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						broadcastEnabled = checked;
						// The choice is saved at once so it survives a restart, and then
						// BroadcastToggleRunnable passes it on.
						preferences.edit().putBoolean("broadCast", checked).apply();
						new BroadcastToggleRunnable(MainActivity.this).run();
					}
				});

		// The server starts before the saved device name is shown; an unset name shows as an empty
		// string.
		new InitServerRunnable(this).run();
		runOnUiThread(new ShowMessageRunnable(this, preferences.getString("deviceName", "")));
		getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
	}

	@Override
	protected void onDestroy() {
		getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
		// Each session is stopped before the list is cleared and the library closed, so no decoder
		// thread or clock timer outlives the activity.
		for (ClientSession s : sessions)
			s.stop();
		sessions.clear();
		sdk.Close();
		super.onDestroy();
	}

	/** Saves the receiver's name, hands it to the library and shows it in the side panel. */
	void applyText(String name) {
		preferences.edit().putString("deviceName", name).apply();
		sdk.ChangeServerName(name);
		recyclerView.textInput.setText(name);
	}

	public void onClientJoined(final long id, String clientID, final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finds the first slot whose last owner is no longer connected. For example, with
				// slots [A, B] and only B connected, slot 0 is taken and A's views are reused.
				int slot = 0;
				while (slot < slots.size() && sessions.contains(slots.get(slot)))
					slot++;
				// previous is null only for a new slot past the end, which makes ClientSession
				// create fresh views.
				ClientSession s = new ClientSession(MainActivity.this, id, name,
						slot < slots.size() ? slots.get(slot) : null, slot);
				if (slot < slots.size())
					slots.set(slot, s);
				else
					slots.add(s);
				sessions.add(s);
				new RefreshListTask(MainActivity.this, s).run();
				new NotifyAdapterChangeRunnable(MainActivity.this).run();
			}
		});
	}

	public void onClientDropped(long id) {
		// An unknown id is ignored. The stop runs on the calling thread so decoding ends at once,
		// while removal from the list and view clearing wait for the UI thread.
		final ClientSession s = find(id);
		if (s == null)
			return;
		s.stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sessions.remove(s);
				new NotifyAdapterChangeRunnable(MainActivity.this).run();
				new ClearVideoViewRunnable(MainActivity.this, s).run();
			}
		});
	}

	/** The network is gone: every client is dropped. */
	void onConnectionLost() {
		// The copy-on-write list gives this loop a snapshot, so the removals that onClientDropped
		// queues do not disturb it. Each session is also removed from the library.
		for (ClientSession s : sessions) {
			sdk.RemoveClient(s.sessionId);
			onClientDropped(s.sessionId);
		}
	}

	/** A decoder reported its output size: the sessions are laid out again on the UI thread. */
	public void onVideoSizeChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshViews();
			}
		});
	}

	/** Lays the sessions out again and redraws the content view. */
	void refreshViews() {
		// Exactly one session fills the view. Any other count goes through the grid, which returns
		// at once when there are none.
		if (sessions.size() == 1)
			arrangeSingleView();
		else
			arrangeViews();
		contentView.invalidate();
	}

	/** The one session gets the whole content view. */
	void arrangeSingleView() {
		labelHeight = 0;
		displayAreas = new DisplayArea[] {new DisplayArea(0, 0, contentView.getWidth(), contentView.getHeight())};
		// refreshViews already runs on the UI thread, so runOnUiThread runs this task immediately.
		runOnUiThread(new LayoutImageRunnable(this, sessions.get(0), 1));
	}

	/** The sessions share the content view in a grid; with more than two, each has a label strip. */
	void arrangeViews() {
		int n = sessions.size();
		if (n == 0)
			return;
		// Columns are the square root rounded up, and rows are n / columns rounded up: 2 sessions
		// give 2 × 1, 3 give 2 × 2, and 5 give 3 × 2.
		int columns = (int) Math.ceil(Math.sqrt(n));
		int rows = (n + columns - 1) / columns;
		int w = contentView.getWidth() / columns;
		int h = contentView.getHeight() / rows;
		// For a 1000 × 800 view with 3 sessions, w = 500 and h = 400, so the strip is 40 and each
		// area is 360 high.
		labelHeight = n > 2 ? h / 10 : 0;
		DisplayArea[] areas = new DisplayArea[n];
		for (int i = 0; i < n; i++)
			areas[i] = new DisplayArea(i % columns * w, i / columns * h, w, h - labelHeight);
		displayAreas = areas;
		for (int i = 0; i < n; i++)
			runOnUiThread(new LayoutImageRunnable(this, sessions.get(i), i + 1));
	}

	/** Shows a titled message with a code, such as a client's passcode. */
	void showInfo(String title, String message, String code) {
		android.support.v7.app.y builder = new android.support.v7.app.y(this);
		builder.d(title);
		builder.e(message + "\n" + code);
		builder.aR(R.mipmap.ic_launcher);
		builder.a("OK", null);
		builder.dY().show();
	}

	/** The demo period is over: the app ends. */
	void exitApplication() {
		// Finishes this activity and the ones below it in its task.
		finishAffinity();
	}

	/**
	 * A linear search over the list's current snapshot; it returns null when no session has the
	 * id.
	 */
	static ClientSession find(long id) {
		for (ClientSession s : sessions)
			if (s.sessionId == id)
				return s;
		return null;
	}

	public static void onVideoInit(long id) {
		ClientSession s = find(id);
		if (s != null) {
			// The size is known again once the new stream's decoder reports it.
			s.width = 0;
			s.height = 0;
		}
	}

	public static void onVideoDeinit(long id) {
		ClientSession s = find(id);
		// Shut down and cleared, so that later checks find no decoder for this session.
		if (s != null && s.videoDecoder != null) {
			s.videoDecoder.shutdown();
			s.videoDecoder = null;
		}
	}

	public static void onAudioInit(long id, int i, int j) {
		ClientSession s = find(id);
		if (s != null)
			s.audioEnabled = true;
	}

	public static void onAudioDeinit(long id, int type) {
		ClientSession s = find(id);
		if (s == null)
			return;
		s.audioEnabled = false;
		// release() may wait up to a second for the AAC thread. resetAudio then also drops the
		// ALAC PCM track and restarts the clock.
		if (s.audioDecoder != null) {
			s.audioDecoder.release();
			s.audioDecoder = null;
		}
		s.resetAudio();
	}

	/** A new ALAC stream: the session's PCM output and clock start again. */
	public static void onAlacDecoderInit(long id) {
		ClientSession s = find(id);
		if (s != null)
			s.resetAudio();
	}

	/** Plays decoded PCM through the session's track, made again when the format changes. */
	public static void onPcmAudio(boolean realtime, long id, byte[] pcm, int rate, int channels, double time,
			String modifiedClock, String sampleTime, String extraInfo) {
		ClientSession s = find(id);
		// A packet is dropped before any track is opened if its session is unknown, it has no
		// data, or its rate is 0 or below.
		if (s == null || pcm == null || rate <= 0)
			return;
		// Locks the session the same way resetAudio does, so the track cannot be released between
		// the check and the write.
		synchronized (s) {
			AudioTrack track = s.pcmTrack;
			// A change of rate or channel count, such as 44100 stereo to 22050 mono, replaces the
			// track, while the same format keeps the open one. realtime matters only when a track
			// is created.
			if (track == null || track.getSampleRate() != rate || track.getChannelCount() != channels) {
				if (track != null)
					track.release();
				s.pcmTrack = track = AudioDecoderThread.openTrack(rate, channels, realtime);
			}
			track.write(pcm, 0, pcm.length);
		}
	}

	/** Seconds played since the session's clock was reset, less the paused spans. */
	public static double getPlaybackTime(long id) {
		ClientSession s = find(id);
		if (s == null)
			return 0;
		// While paused, time stops at pauseTime. For example, clockStart 10000, now 16000 and 1500
		// ms paused give (16000 - 10000 - 1500) / 1000 = 4.5 s.
		long now = s.paused ? s.pauseTime : System.currentTimeMillis();
		return (now - s.clockStart - s.playbackOffset.get()) / 1000.0;
	}
}
