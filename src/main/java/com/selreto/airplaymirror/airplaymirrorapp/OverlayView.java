/*
 * Paints a slot's overlay over its poster: onDraw draws gifA if one is loaded, and otherwise
 * bitmap, stretched to the full view. loadGif decodes an asset into gifA and starts it. While the
 * animation runs, each draw requests the next frame. The methods are synchronized on the view, so
 * a load cannot replace gifA in the middle of a draw.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

/**
 * Drawn over a session's poster view: an animation read from the assets, or the poster bitmap.
 * type is the poster type that ShowPosterTask set, 1 once video plays.
 */
public final class OverlayView extends View {
	/** The animation; icon and gifB to gifE hold no more state here and are cleared with it. */
	public Drawable gifA;
	public Object icon, gifB, gifC, gifD, gifE;
	public int type;
	public Bitmap bitmap;

	public OverlayView(Context context) {
		super(context);
	}

	/** Reads an animation from the assets and starts it. */
	public synchronized void loadGif(String asset) {
		try {
			gifA = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getContext().getAssets(), asset));
			startGif(type);
		} catch (Exception e) {
			// If the asset is missing or cannot be decoded, gifA keeps its old value and nothing
			// is thrown.
			Log.v("imirror", "Not able to load " + asset);
		}
	}

	/** Starts the loaded animation, if any, for a poster of the given type. */
	public synchronized void startGif(int type) {
		if (gifA instanceof Animatable)
			((Animatable) gifA).start();
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());
		if (gifA != null) {
			gifA.setBounds(bounds);
			gifA.draw(canvas);
			// New frames are requested only while the animation runs, so a stopped or still
			// drawable is drawn once.
			if (gifA instanceof Animatable && ((Animatable) gifA).isRunning())
				postInvalidateOnAnimation();
		} else if (bitmap != null) {
			// A null source rectangle draws the whole bitmap, stretched to the bounds without
			// keeping its aspect ratio.
			canvas.drawBitmap(bitmap, null, bounds, null);
		}
	}
}
