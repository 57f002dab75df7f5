/*
 * Decodes a session's H.264 stream onto a TextureView surface on its own thread using MediaCodec.
 * Frames arrive through queueFrame into a 16-slot blocking queue. run first scans the
 * constructor's byte stream for the SPS and PPS units that configure the codec. It then loops: it
 * takes frames, copies them into codec input buffers, acknowledges each one through
 * mirror.sdk.VideoFrameComplete, and renders or drops output as mirror.shouldDropFrame decides.
 * shutdown sets the stop flag, queues a four-byte marker and joins; the loop breaks on that marker
 * before the codec and surface are released.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class VideoDecoder extends Thread {
	public int frameCounter = 0;
    private MediaCodec decoder = null;
    private Surface surface = null;
    private MediaFormat format = null;
    private MainActivity activity = null;
    /**
     * Holds at most 16 frames. put blocks producers when the queue is full, and take blocks the
     * decoder thread when it is empty.
     */
    private BlockingQueue<FrameData> frameQueue = null;
    /**
     * Set by shutdown and tested at the top of each loop pass, so the loop can also end on this
     * flag before it takes the marker.
     */
    private volatile boolean stopRequested = false;
    private boolean ready = false;
    /**
     * Starts true and becomes false only when run finishes; after that, shutdown skips queuing the
     * marker and joining.
     */
    private volatile boolean running = true;
    private int x = 0;
    private int y = 0;
    private int w = 0;
    private int actionCount = 0;
    private boolean flagged = false;
    private double lastTime = 0;
    /**
     * Annex B bytes holding the SPS and PPS units, read only at the start of run.
     */
    private byte[] stream = null;
    private int width;
    private int height;
    /**
     * Overwritten with the key-frame flag of each frame taken for input, and passed to
     * shouldDropFrame for the next output buffer.
     */
    private boolean skipFrame = false;
    /**
     * Maps presentation time in microseconds, as a string, to the frame's reference time, also a
     * string, so output buffers can be matched back by time.
     */
    private NavigableMap<String, String> timeStamps = new TreeMap<>();
    private ClientSession mirror;

    /**
     * The Surface wraps the texture view's SurfaceTexture at construction, so the texture must
     * exist by then. w and h only seed the input format, and the codec may report a different size
     * later.
     */
    public VideoDecoder(MainActivity act, TextureView textureView, ClientSession m, byte[] sps, int w, int h, boolean skip) {
        super();
        this.surface = new Surface(textureView.getSurfaceTexture());
        this.width = w;
        this.height = h;
        this.frameQueue = new ArrayBlockingQueue<>(16);
        this.activity = act;
        this.ready = false;
        this.mirror = m;
        this.stream = sps;
        this.skipFrame = skip;
    
    }

    /**
     * The marker bytes 170, 187, 204 and 221 are the signed values -86, -69, -52 and -35 that run
     * compares against. The marker's frameId of 0 is never acknowledged.
     */
    public final void shutdown() {
        synchronized(this) {
            this.stopRequested = true;
            FrameData fd = new FrameData();
            if (this.running) {
                try {
                    fd.buffer = ByteBuffer.wrap(new byte[]{(byte)170, (byte)187, (byte)204, (byte)221});
                    fd.presentationTime = 0.0;
                    fd.frameId = 0;
                    // If the queue is full, one frame is taken and acknowledged first. queueFrame
                    // synchronizes on the same object, so the put below then finds a free slot.
                    if (this.frameQueue.size() >= 16) {
                        FrameData d = this.frameQueue.take();
                        if (d.frameId != 0L) {
                            mirror.sdk.VideoFrameComplete(mirror.sessionId, d.frameId);
                        }
                    }

                    this.frameQueue.put(fd);
                    // join waits for run to exit and returns at once on a thread that was never
                    // started. An interrupt ends the wait early and is swallowed.
                    this.join();
                } catch (InterruptedException e) {
                } 
            }

            // Any frames still queued, including a marker the loop never took, are discarded here
            // without acknowledgement.
            this.frameQueue.clear();
        }
    }

    /**
     * Blocks while 16 frames are queued. An exception such as an interrupt is swallowed, and the
     * frame is then dropped without acknowledgement.
     */
    public final void queueFrame(FrameData fd) {
        synchronized(this) {
        
            try {
				this.frameQueue.put(fd);
			} catch (Exception e) {
			}

        }
    }

    @Override
    public final void run() {
    
        // Width and height from the constructor seed the format, and the scan below fills csd-0
        // and csd-1.
        this.format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        int size = this.stream.length;
        byte[] data = this.stream;
        // state[0], state[1] and state[2] record whether the bytes scanned last ended with 00 00
        // 01, 00 00 or 00, so that a start code split at the end can be matched on the next pass.
        boolean[] state = new boolean[]{false, false, false};
        // Holds the type of the unit starting at pos, read from the header byte after the previous
        // start code; it is 0 before the first start code.
        int naluType = 0;
        int pos = 0;
        // Walk the Annex B start codes and pick out the SPS (7) and PPS (8) units.
        while (pos < size) {
			int avail = size - pos;
			int index;
			// After this block, index is the offset of the next 00 00 01 at or after pos, or size
			// when no start code is left.
			findStart:
			{
			    if (avail != 0) {
			        if (state[0]) {
			            state[0] = false;
			            state[1] = false;
			            state[2] = false;
			            index = pos - 3;
			            break findStart;
			        }
			        if (avail > 1 && state[1] && data[pos] == 1) {
			            state[0] = false;
			            state[1] = false;
			            state[2] = false;
			            index = pos - 2;
			            break findStart;
			        }
			        if (avail > 2 && state[2] && data[pos] == 0 && data[pos + 1] == 1) {
			            state[0] = false;
			            state[1] = false;
			            state[2] = false;
			            index = pos - 1;
			            break findStart;
			        }
			        index = size - 1;

			        // Steps by three because any 00 00 01 has a byte at a checked offset. Only a 0
			        // or 1 byte can belong to a start code, and in that case i moves back two so
			        // the next check lands on i+1.
			        for(int i = pos + 2; i < index; i += 3) {
			            if ((data[i] & 254) == 0) {
			                if (data[i - 2] == 0 && data[i - 1] == 0 && data[i] == 1) {
			                    state[0] = false;
			                    state[1] = false;
			                    state[2] = false;
			                    index = i - 2;
			                    break findStart;
			                }
			                i -= 2;
			            }
			        }

			        boolean prefixFlag;
			        if (avail > 2) {
			            prefixFlag = data[size - 3] == 0 && data[size - 2] == 0 && data[index] == 1;
			        } else if (avail == 2) {
			            prefixFlag = state[2] && data[size - 2] == 0 && data[index] == 1;
			        } else {
			            prefixFlag = state[1] && data[index] == 1;
			        }

			        state[0] = prefixFlag;
			        if (avail > 1) {
			            prefixFlag = data[size - 2] == 0 && data[index] == 0;
			        } else {
			            prefixFlag = state[2] && data[index] == 0;
			        }

			        state[1] = prefixFlag;
			        state[2] = data[index] == 0;
			    }

			    index = size;
			}

			if (index <= size) {
			    int len = index - pos;
			    byte[] csd;
			    // pos is below 4 only on the first pass, where pos is 0 and the bytes before the
			    // first start code are not stored.
			    if (len < 0 || pos < 4) {
			        csd = null;
			    } else if (naluType == 7) {
					
			        // For 00 00 00 01 67 AA BB 00 00 00 01 68 CC, the first pass finds the start
			        // code at index 1, reads type 0x67&31=7 and moves pos to 4. The second finds
			        // index 8, so csd-0 gets the 8 bytes from index 0, including the next code's
			        // leading zero. The last reaches the end, and csd-1 gets the 6 bytes from
			        // index 7.
			        csd = new byte[len + 4];
			        System.arraycopy(this.stream, pos - 4, csd, 0, len + 4);
			        this.format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
			    } else if (naluType == 8) {
					
			        csd = new byte[len + 4];
			        System.arraycopy(this.stream, pos - 4, csd, 0, len + 4);
			        this.format.setByteBuffer("csd-1", ByteBuffer.wrap(csd));
			    }

			    // pos skips the three start-code bytes. When index is at or near the end, type 0
			    // and a pos past size end the loop.
			    if (index + 3 < size) {
			        naluType = data[index + 3] & 31;
			    } else {
			        naluType = 0;
			    }
			    pos = index + 3;
			}
		}
        this.format.setInteger("max-input-size", 0);
        MediaCodec.BufferInfo info = null;
        ByteBuffer[] inputBuffers = null;

        // Any failure while creating, configuring or starting the codec leaves decoder null after
        // a best-effort stop and release.
        try {
            this.surface.isValid();
            this.decoder = MediaCodec.createDecoderByType("video/avc");
            this.decoder.configure(this.format, this.surface, null, 0);
            this.decoder.start();
            info = new MediaCodec.BufferInfo();
            // Input buffers are fetched once through the array API and indexed by the slot numbers
            // that dequeueInputBuffer returns.
            inputBuffers = this.decoder.getInputBuffers();
            this.decoder.getOutputBuffers();
        } catch (Exception e) {
            Log.v("imirror", "Decoder Creation Failed");
			if (this.decoder != null) {
				try {
					this.decoder.stop();
				} catch (Exception event) {
				}
				try {
					this.decoder.release();
				} catch (Exception event) {
				}
					this.decoder = null;
			}
		}

        this.running = true;

        while(!this.stopRequested) {

            if (this.decoder != null) {
                try {
                    // Waits up to 100000 microseconds, which is 100 ms, for a free input slot; a
                    // negative result skips input for this pass.
                    int inIndex = this.decoder.dequeueInputBuffer(100000L);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        FrameData d = null;
                        try {
                            // take blocks until a frame or the shutdown marker arrives, so the
                            // thread waits here while no frames come in.
                            d = this.frameQueue.take();
                            if (d.buffer.hasArray()) {
                                byte[] bytes = d.buffer.array();
                                // End-of-stream marker queued by shutdown()
                                if (bytes.length == 4 && bytes[0] == -86 && bytes[1] == -69 && bytes[2] == -52 && bytes[3] == -35) {
                                    // The loop exits and the codec is stopped and released below.
                                    this.decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    break;
                                }
                            }

							this.skipFrame = d.keyFrame;

							buffer.clear();
                            // The frame is copied only if its size fits both its own buffer and
                            // the codec slot. Otherwise an empty input is queued, so the slot is
                            // still handed back.
                            if (d.size >= 0 && d.size <= d.buffer.capacity() && d.size <= buffer.remaining()) {
                                // flip, limit and rewind leave bytes 0 to size-1 readable, so put
                                // copies exactly size bytes.
                                d.buffer.flip();
                                d.buffer.limit(d.size);
                                d.buffer.rewind();
                                buffer.put(d.buffer);
                                // Seconds become microseconds, so a presentation time of 1.5 gives
                                // 1500000.
                                long presentationTimeUs = (long) (d.presentationTime * 1000000);

                                // Clearing the whole map once it passes 64 entries keeps it
                                // bounded when some input times never come back; outputs for
                                // cleared inputs then get a reference time of -1.
                                if (timeStamps.size() > 64) {
                                    timeStamps.clear();
                                }

                                timeStamps.put(String.valueOf(presentationTimeUs), String.valueOf(d.referenceTime));
                                this.decoder.queueInputBuffer(inIndex, 0, d.size, presentationTimeUs, 0);
                            } else {
                                this.decoder.queueInputBuffer(inIndex, 0, 0, 0L, 0);
                            }

                            d.buffer.clear();
                            // Every frame taken is acknowledged with its id, whether or not its
                            // bytes were copied.
                            mirror.sdk.VideoFrameComplete(mirror.sessionId, d.frameId);
                        } catch (Exception e) {
                            if (d != null) {
                                mirror.sdk.VideoFrameComplete(mirror.sessionId, d.frameId);
                            }
                            try {
                                Thread.sleep(33L);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            Log.v("imirror", "Decoder input buffer Exception");
                        }
                    }

                    // Output is polled after each input attempt with the same 100 ms limit.
                    // Negative results are the INFO codes handled below, or a timeout.
                    int outIndex = this.decoder.dequeueOutputBuffer(info, 100000L);
                    if (outIndex >= 0) {
                        // The entry is removed by exact string match on the output time, so each
                        // stored input time is used at most once.
                        String pts = timeStamps.remove(String.valueOf(info.presentationTimeUs));
						double referenceTime = -1.0;

						if (pts != null) {
                           referenceTime = Double.valueOf(pts);
						}
						
                       // Passing true renders the buffer to the surface; passing false releases it
                       // without display.
                       if (mirror.shouldDropFrame(this.skipFrame, info.presentationTimeUs, referenceTime)) {
						   this.decoder.releaseOutputBuffer(outIndex, false);
					   } else {
						   this.decoder.releaseOutputBuffer(outIndex, true);
					   }
					}

                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        this.decoder.getOutputBuffers();
                    }

                    // The decoded size goes to the session, and the overlay is hidden on the UI thread.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						
                        MediaFormat outformat = this.decoder.getOutputFormat();

                        int w = outformat.getInteger("width");
                        int h = outformat.getInteger("height");

                        this.mirror.width = w;
                        this.mirror.height = h;

                        // onVideoSizeChanged runs here on the decoder thread, after the new size
                        // has been stored in the session.
                        activity.onVideoSizeChanged();
                        activity.runOnUiThread(new HideViewTask(this, mirror));
					}

                    // An end-of-stream flag only logs and pauses 33 ms; the loop still ends
                    // through the marker or stopRequested.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("imirror", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");

                        try {
                            Thread.sleep(33L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // After a codec error, one frame is taken and acknowledged so the shutdown marker
                    // can still end the loop.
                    try {
                        FrameData d = this.frameQueue.take();
                        if (d.buffer.hasArray()) {
                            byte[] bytes = d.buffer.array();
                            if (bytes.length == 4 && bytes[0] == -86 && bytes[1] == -69 && bytes[2] == -52 && bytes[3] == -35) {
                                break;
                            }
                        }
                        mirror.sdk.VideoFrameComplete(mirror.sessionId, d.frameId);
                    } catch (Exception e2) {
                        Log.v("imirror", "Decoder input buffer Exception");
                    }
				}

            } else {
                // Without a codec the queue is still drained and each frame acknowledged, so
                // producers do not block and the marker is seen.
                try {
                    FrameData d = this.frameQueue.take();
                    if (d.buffer.hasArray()) {
                        byte[] bytes = d.buffer.array();
                        if (bytes.length == 4 && bytes[0] == -86 && bytes[1] == -69 && bytes[2] == -52 && bytes[3] == -35) {
                            break;
                        }
                    }
                    mirror.sdk.VideoFrameComplete(mirror.sessionId, d.frameId);
                } catch (Exception e) {
                    Log.v("imirror", "Decoder input buffer Exception");
                }
            }
        }

		// stop and release are attempted separately, so release still runs if stop fails.
		if (this.decoder != null) {
		    try {
		        this.decoder.stop();
		    } catch (Exception e) {
		    }

		    try {
		        this.decoder.release();
		    } catch (Exception e) {
		    }

		    this.decoder = null;
		}
		// running drops to false only after the codec and the surface have been released.
		this.surface.release();
		this.running = false;
	}

}
