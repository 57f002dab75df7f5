/*
 * Draws a rectangle outline that matches the view's current width and height on every draw pass,
 * after the default View drawing.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * View that draws a 10-pixel offWhite frame around its bounds.
 */
public final class OutlineView extends View {
    /**
     * The stroke width is in pixels, and the constructor sets it to 10.
     */
    private int strokeWidth;
    private Paint strokePaint;

    public OutlineView(Context ctx) {
        super(ctx);
        this.strokeWidth = 10;
        this.strokePaint = new Paint();
        this.strokePaint.setColor(this.getResources().getColor(R.color.offWhite));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(this.strokeWidth);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rect = new RectF();

        // The stroke is centred on the rectangle's edges, so half of it, 5 pixels, lies outside
        // the bounds and is cut off wherever the canvas is clipped to the view.
        rect.set(0.0F, 0.0F, this.getWidth(), this.getHeight());
        canvas.drawRect(rect, this.strokePaint);
    }
}
