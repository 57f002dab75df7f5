package com.galmero.airmirror.airmirroandroidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Log;

import com.selreto.airplaymirror.airplaymirrorapp.MainActivity;
import com.selreto.airplaymirror.airplaymirrorapp.ClientSession;
import com.selreto.airplaymirror.airplaymirrorapp.ClientInfoUpdater;
import com.selreto.airplaymirror.airplaymirrorapp.FrameData;
import com.selreto.airplaymirror.airplaymirrorapp.AudioDecoderThread;
import com.selreto.airplaymirror.airplaymirrorapp.VideoDecoder;
import com.selreto.airplaymirror.airplaymirrorapp.DemoLimitTask;
import com.selreto.airplaymirror.airplaymirrorapp.DisplayInfoTask;
import com.selreto.airplaymirror.airplaymirrorapp.ShowLoadingTask;
import com.selreto.airplaymirror.airplaymirrorapp.ShowPlayButtonTask;
import com.selreto.airplaymirror.airplaymirrorapp.ShowPauseButtonTask;
import com.selreto.airplaymirror.airplaymirrorapp.HidePauseButtonTask;
import com.selreto.airplaymirror.airplaymirrorapp.ShowPosterTask;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Callback handler for the native mirroring library
 */
public class GalmeroAirMirrorSDK {
	/**
	 * The CB methods are called from native code, so Java tools see them as unused.
	 */
	private MainActivity mainActivity = null;
	/**
	 * Native ALAC decoder handle. 0 means none is open. There is one per SDK instance, shared by
	 * every session.
	 */
	long alac_handle = 0;


	// Constructs a Callback Class with specified Main Activity to Use
	public GalmeroAirMirrorSDK(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	// Called when the client joins
	@SuppressWarnings("unused")
	public void CBClientJoin(long id, String clientID, String clientName) {
		Log.i("AirMirror", "Client " + clientName + " Joined With ID " + clientID);
		mainActivity.onClientJoined(id, clientID, clientName);
	}

	// Called when the client disconnects
	@SuppressWarnings("unused")
	public void CBClientDrop(long id) {
		mainActivity.onClientDropped(id);
	}
	
	@SuppressWarnings("unused")
	public void CBTrialLimitReached() {
		mainActivity.runOnUiThread(new DemoLimitTask(mainActivity));
	}

	// Called when the video stream is initialized
	@SuppressWarnings("unused")
	public void CBInitVideo(long id, int width, int height, int frameCounter, int payload) {
		MainActivity.onVideoInit(id);
	}

	// Called when the audio stream is initialized
	@SuppressWarnings("unused")
	public void CBInitAudio(long id, int i, int j, int k, int bits, int channels) {
		MainActivity.onAudioInit(id, i, j);
	}

	// Called when the video stream is deinitialized
	@SuppressWarnings("unused")
	public void CBDeinitVideo(long id, int i, int j) {
		MainActivity.onVideoDeinit(id);
	}

	// Called when the audio stream is deinitialized
	@SuppressWarnings("unused")
	public void CBDeinitAudio(long id, int i, int audioEncodeType) {
		// Types 11 and 12 use the shared ALAC handle. Closing and zeroing it here keeps later
		// packets from using a closed handle.
		if( audioEncodeType == 11 || audioEncodeType == 12) {
			if(alac_handle != 0) {
				AlacDecClose(alac_handle);
				alac_handle = 0;
			}
		}
		MainActivity.onAudioDeinit(id, audioEncodeType);
	}

	// Called when a video is received
	//
	// frType:
	// 0 = Normal Encoded Stream
	// 1 = Encoded Stream And Need to Init Decoder
	// 2 = JPEG A Displayed as poster image
	// 3 = JPEG B Displayed as Poster Image
	@SuppressWarnings("unused")
	public void CBReceiveVideo(long sessionId, int keyFrame, int frType, int frCounter, int width, int height, ByteBuffer rawRef, int rawSize, double time1, double time2, double time3, long currentFrameID) {

		// Find the clientSession for which the callback is received
		int j = 0;
		while (j < MainActivity.sessions.size()) {
			ClientSession s = MainActivity.sessions.get(j);
			// A sessionId of 0 never matches. Only the first session with a matching id gets the
			// frame, because every path below breaks out.
			if ((s.sessionId == 0) || (s.sessionId != sessionId)) {
				j++;
				continue;
			}
			try {
			    s.keyFrame = (keyFrame == 1);
				s.referenceTime = time3;
				s.position = time1;
			
				if ((frType == 0) || (frType == 1)) {
					// Type 1 carries decoder setup. Any existing decoder is released, and the new
					// one gets a copy of the bytes. get() also advances rawRef's position by
					// rawSize.
					if(frType == 1) {
						if (s.videoDecoder != null) {
							s.videoDecoder.shutdown();
							s.videoDecoder = null;
						}
						
						byte[] nalus = new byte[rawSize];
						rawRef.get(nalus);
						s.videoDecoder = new VideoDecoder(mainActivity, s.textureView, s, nalus, width, height, (keyFrame == 1));
						s.videoDecoder.start();
					}
									
					if(s.videoDecoder != null) {
						s.videoDecoder.frameCounter = frCounter;
						FrameData frame = new FrameData();
						frame.buffer = rawRef;
						frame.frameId = currentFrameID;
						frame.referenceTime = time3;
						frame.needsInit = (frType == 1);
						frame.presentationTime = time1;
						frame.secondaryTime = time2;
						frame.size = rawSize;
						frame.keyFrame = (keyFrame == 1);
						s.videoDecoder.queueFrame(frame);
					} else {
						// A frame that cannot be queued is acknowledged here at once.
						s.sdk.VideoFrameComplete(sessionId, currentFrameID);
					}
				}

				if ((frType == 2) || (frType == 3)) {
					byte[] b = new byte[rawSize];
					rawRef.get(b);
					// decodeByteArray returns null for undecodable bytes, and that null is passed
					// on to ShowPosterTask as is.
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					mainActivity.runOnUiThread(new ShowPosterTask(mainActivity, frType, s, bitmap));
					s.sdk.VideoFrameComplete(sessionId, currentFrameID);
				}

				break;
			} catch (Exception e) {
				Log.v("imirror", "Video data Queue put error");
				s.sdk.VideoFrameComplete(sessionId, currentFrameID);
                break;
            }
		}
	}

	// Called when an audio packet is received
	//
	// streamTypes: 
	// 0 = Default/Non-RealTime Audio Stream
	// 1 = Real Time Audio Kind of AirTunes Audio
	@SuppressWarnings("unused")
	public void CBReceiveAudio(long sessionId, int streamType, int audioEncodeType, ByteBuffer rawRef, int rawSize, double time1, double time2, long currentFrameID, String modifiedClock , String sampleTime, String extraInfo) {
		
		// Types 11 and 12 take the ALAC path: 12 sets up the decoder and 11 is decoded data. All
		// other types look up the session.
		if( (audioEncodeType != 11) && (audioEncodeType != 12) ) {
			int j = 0;
			while (j < MainActivity.sessions.size()) {
				ClientSession s = MainActivity.sessions.get(j);
				if ((s.sessionId == 0) || (s.sessionId != sessionId)) {
					j++;
					continue;
				}
	
				// Type 10 rebuilds the session's decoder from setup bytes and is acknowledged at
				// once; type 9 is queued to the existing decoder.
				if ((audioEncodeType == 9) || (audioEncodeType == 10)) {	
					if( audioEncodeType == 10 ) {
						if (s.audioDecoder != null) {
							s.audioDecoder.release();
							s.audioDecoder = null;
						}
						s.resetAudio();
						byte[] b = new byte[rawSize];
						rawRef.get(b);
						s.audioDecoder = new AudioDecoderThread(b, s, (streamType ==1));
						s.audioDecoder.start();
						mainActivity.sdk.AudioFrameComplete(sessionId, currentFrameID);
						break; 
					}
					
					if (s.audioDecoder != null) {						
						FrameData frame = new FrameData();
						frame.buffer = rawRef;
						frame.frameId = currentFrameID;
						frame.referenceTime = time2;
						frame.needsInit = (audioEncodeType == 1);
						frame.presentationTime = time1;
						frame.size = rawSize;
						frame.keyFrame = (streamType == 1);
						AudioDecoderThread decoder = s.audioDecoder;
						synchronized (decoder) {
							try {
								decoder.frameQueue.put(frame);
							} catch (Exception e) {
								// The frame is dropped when it cannot be queued
							}
						}
					} else {
						mainActivity.sdk.AudioFrameComplete(sessionId, currentFrameID);
					}
					break;
				}
				// Audio types other than 9 and 10 are acknowledged without being decoded.
				mainActivity.sdk.AudioFrameComplete(sessionId, currentFrameID);
				break;
			}
		}
		else if( audioEncodeType == 12 ) {
			// Any previous handle is closed first, so at most one ALAC decoder is open.
			if( alac_handle != 0) {
				AlacDecClose(alac_handle);
				alac_handle = 0;
			}
			alac_handle = AlacDecInit(rawRef, rawSize);
			AudioFrameComplete(sessionId, currentFrameID);
			MainActivity.onAlacDecoderInit(sessionId);
		}
		else {
			// Packets that arrive before an ALAC setup are acknowledged but not decoded.
			if(alac_handle != 0) {
				int sample_rate = AlacDecGetSampleRate(alac_handle);
				int channels = AlacDecGetChannels(alac_handle);
				byte[] pcmData = AlacDecDecode(alac_handle, rawRef, rawSize);
				MainActivity.onPcmAudio((streamType ==1), sessionId, pcmData, sample_rate, channels, time1, modifiedClock, sampleTime, extraInfo);
			}
			AudioFrameComplete(sessionId, currentFrameID);
			
		}
	}

	// Called when the audio Volume needs to be changed
	@SuppressWarnings("unused")
	public void CBVolumeLevel(long currentID, float currentVolume) {
		int i = 0;
		while (i  < MainActivity.sessions.size()) {
			ClientSession s = MainActivity.sessions.get(i);
			if ((s.clientName == null) || (s.sessionId != currentID) || (!s.audioEnabled)) {
				i++;
				continue;
			}

			AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
			// The remote level is scaled from a 0 to 30 range, the one CBGetVolumeLevel reports, to
			// the music stream's maximum.
			// Example: 15.5 with a maximum of 15 gives 7.
			int volume_level = (int) (((currentVolume) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 30.0F);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
			break;
		}
	}

	// Called to retrieve the volume level when the iOS device want to load it
	// with icon diplay purpose
	@SuppressWarnings("unused")
	public float CBGetVolumeLevel(long currentID) {
		float currentVolumeLevel = 1.0f;

		int i = 0;
		while (i  < MainActivity.sessions.size()) {
			ClientSession s = MainActivity.sessions.get(i);
			if ((s.clientName == null) || (s.sessionId != currentID) || (!s.audioEnabled)) {
				i++;
				continue;
			}
			AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
			// This is integer arithmetic before the float conversion: 7 of 15 gives 14. With no
			// matching session the result stays 1.0.
			currentVolumeLevel = 30 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			break;
		}
		return currentVolumeLevel;
	}

	// Called When Receive The Password Request for Current Client Connecting
	// Device
	@SuppressWarnings("unused")
	public void CBPasswordRequested(long id, String title) {
		int i = 0;
		while (i < MainActivity.sessions.size()) {
			ClientSession s = MainActivity.sessions.get(i);
			if ((s.sessionId == 0) || (s.sessionId != id)) {
				i++;
				continue;
			}
			// nextInt(80001) yields 0 to 80000, so the code is always 10000 to 90000, five digits.
			// Every matching session gets its own code, since the loop does not stop at the first
			// match.
			int random_password = ((new SecureRandom()).nextInt(80001) + 10000);
			mainActivity.runOnUiThread(new DisplayInfoTask(mainActivity, title, s.clientName, random_password));
			mainActivity.sdk.SetPassword(id, String.valueOf(random_password));
			i++;
		}
	}

	// Called to deliver Metadata Notifications
	// info==1 >> Called for informing the Metadata Availability
	// info==2 >> Called for informing the Player is Playing
	// info==3 >> Called for informing the Player is Paused
	// info==4 >> Called for informing the Player is Stopped
	// or Ended or Reached Beginning
	// info==13 >> Client Information Update Has Been Received
	@SuppressWarnings("unused")
	public void CBNotify(long id, int info) {
		// This first pass posts UI tasks for every session with this id. The loop after it updates
		// playback state.
		switch (info) {
		case 1:
			int i = 0;
			while (i < MainActivity.sessions.size()) {
				ClientSession s = MainActivity.sessions.get(i);
				if ((s.sessionId == 0) || (s.sessionId != id)) {
					i++;
					continue;
				}
				s.metadataAvailable = true;
				mainActivity.runOnUiThread(new ShowLoadingTask(mainActivity, s));
				i++;
			}
			break;
		case 2:
			i = 0;
			while (i < MainActivity.sessions.size()) {
				ClientSession s = MainActivity.sessions.get(i);
				if ((s.sessionId == 0) || (s.sessionId != id)) {
					i++;
					continue;
				}
				mainActivity.runOnUiThread(new ShowPlayButtonTask(mainActivity, s));
				i++;
			}
			break;
		case 3:
			i = 0;
			while (i < MainActivity.sessions.size()) {
				ClientSession s = MainActivity.sessions.get(i);
				if ((s.sessionId == 0) || (s.sessionId != id)) {
					i++;
					continue;
				}
				mainActivity.runOnUiThread(new ShowPauseButtonTask(mainActivity, s));
				i++;
			}
			break;
		case 4:
			i = 0;
			while (i < MainActivity.sessions.size()) {
				ClientSession s = MainActivity.sessions.get(i);
				if ((s.sessionId == 0) || (s.sessionId != id)) {
					i++;
					continue;
				}
				s.metadataAvailable = false;
				mainActivity.runOnUiThread(new HidePauseButtonTask(mainActivity, s));
				i++;
			}
			break;

		default:
			break;
		}
		
		/* Updating Metadata Progress Bar Playback Timer */
		int i = 0;
		while(i < MainActivity.sessions.size()) {
			ClientSession s = MainActivity.sessions.get(i);
			if ((s.sessionId == 0) || (s.sessionId != id)) {
				i++;
				continue;
			}
			/* Playback Status according to Info will be changed */
			switch (info) {
				case 2: 
					/* Play The Media */
					if(s.paused) {
			    		// On resume the paused span is added to playbackOffset. Example: paused at
			    		// 10000 ms and resumed at 12500 ms adds 2500.
			    		long offset = s.playbackOffset.get();
			    		while(!s.playbackOffset.compareAndSet(offset, offset+(System.currentTimeMillis()-s.pauseTime))) {
			    		}
						s.paused = false;
					}
					break;
					
				case 3: 
					/* Pause The Media */
					s.paused = true;
					// pauseTime is reset even when already paused, so a repeated pause restarts
					// the paused span.
					s.pauseTime = System.currentTimeMillis();
					break;
					
				case 13: 
					/* Client Information Has Been Received */
					s.activity.runOnUiThread(new ClientInfoUpdater(s));
					break;
			}
			i++;
		}
	}

	@SuppressWarnings("unused")
	public double CBGetCurrentPlaybackTime(long sessionId) {
		return MainActivity.getPlaybackTime(sessionId);
	}

	
	
	/* Native methods of the mirroring library */
	public native int AudioFrameComplete(long sessionId, long currentFrameID);
	
	public native int VideoFrameComplete(long sessionId, long currentFrameID);

	public native int SetMirroringQuality(int quality);
	
	public native int SetYouTubeBandwidth(int bandwidth);
	
	public native int Init(String deviceName);
	
	public native int SetPasswordType(int type);
	
	public native int SetPassword(long sessionId, String password);
	
	public native int StopBroadcast();

	public native int ResumeBroadcast();

	public native int RemoveClient(long sessionID);
	
	public native int ChangeServerName(String deviceName);

	public native int Close();

	public native long AlacDecInit(ByteBuffer buffer, int size);
	
	public native int AlacDecClose(long handle);
	
	public native int AlacDecGetSampleRate(long handle);
	
	public native int AlacDecGetChannels(long handle);
	
	public native byte[] AlacDecDecode(long handle, ByteBuffer buffer, int size);
	
	 static {
		 // Loads the library when the class initializes, before any native method can run; a
		 // missing library throws UnsatisfiedLinkError.
		 System.loadLibrary("GalmeroAirMirorJniLib");
	}
}
