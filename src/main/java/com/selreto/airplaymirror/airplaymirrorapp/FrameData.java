/*
 * Carries one frame from the library to a decoder: the library's buffer and its valid size, timing
 * values in seconds, flags, and the frameId that acknowledges it.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import java.nio.ByteBuffer;

/**
 * One audio or video frame as the mirroring library hands it over. The buffer stays the library's
 * until the frame is acknowledged with its frameId.
 */
public final class FrameData {
	public ByteBuffer buffer;
	public long frameId;
	/** In seconds. */
	public double presentationTime;
	public double secondaryTime;
	public double referenceTime;
	public int size;
	public boolean keyFrame;
	public boolean needsInit;
}
