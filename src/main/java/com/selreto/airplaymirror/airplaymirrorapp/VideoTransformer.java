/*
 * Provides pinch zoom for each session's TextureView. Every view passed to add() gets this class
 * as its touch listener. onTouch records which view was touched and feeds the event to the one
 * shared ScaleGestureDetector, and onScale then updates that view's scale and transform. The two
 * lists grow together in add(), with one entry per view.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pinch zoom of the sessions' videos. textureViews and scales are indexed by slot, the index in
 * each TextureView's OverlayTag.
 */
final class VideoTransformer extends ScaleGestureDetector.SimpleOnScaleGestureListener
		implements View.OnTouchListener {
	final List<TextureView> textureViews = new ArrayList<>();
	final List<Float> scales = new ArrayList<>();
	final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector detector;
	/**
	 * The index of the view touched last; the shared detector's callbacks act on this view.
	 */
	private int current;

	VideoTransformer(Context context) {
		detector = new ScaleGestureDetector(context, this);
	}

	/** Takes the TextureView of the next slot. */
	void add(TextureView view) {
		view.setOnTouchListener(this);
		textureViews.add(view);
		scales.add(1.0f);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		current = textureViews.indexOf(view);
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onScale(ScaleGestureDetector d) {
		// The scale is clamped to between 1 and 5. At 4.0, a factor of 1.5 gives 6.0, which is
		// stored as 5.0; pinching in stops at 1.
		float scale = Math.max(1.0f, Math.min(scales.get(current) * d.getScaleFactor(), 5.0f));
		scales.set(current, scale);
		TextureView view = textureViews.get(current);
		mMatrix.reset();
		// The matrix is rebuilt from identity each time and scaled about the view's centre, so the
		// stored scale alone decides the transform.
		mMatrix.postScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
		view.setTransform(mMatrix);
		view.invalidate();
		return true;
	}
}
