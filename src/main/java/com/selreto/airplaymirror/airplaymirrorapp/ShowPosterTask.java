/*
 * Shows a session's overlay over its poster view with a given type and bitmap. Type 3 loads the
 * audio loading animation, and any other type first clears the overlay's icon and its five gif
 * fields. The overlay is then moved to the poster's position, raised, tagged, made visible and
 * started with startGif, and the play button is hidden.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

public final class ShowPosterTask implements Runnable {
    private MainActivity activity;
    private int type;
    private ClientSession mirror;
    private Bitmap bitmap;

    public ShowPosterTask(MainActivity act, int type, ClientSession mirror, Bitmap img) {
        this.activity = act;
        this.type = type;
        this.mirror = mirror;
        this.bitmap = img;
    }

    @Override
    public final void run() {
        // For type 3, startGif runs here before the type and bitmap below are stored, and it runs
        // again at the end of this method.
        if (this.type == 3) {
		
            this.mirror.overlay.loadGif("loading_audio_play.gif");
            this.mirror.overlay.startGif(this.type);
        
        } else {
            OverlayView views = this.mirror.overlay;
            // Fields are changed while holding the overlay's monitor, so any reader that locks the
            // same object sees each group fully written.
            synchronized(views) {
                views.icon = null;
            }
            synchronized(views) {
                views.gifA = null;
                views.gifB = null;
                views.gifC = null;
                views.gifD = null;
            }
            synchronized(views) {
                views.gifE = null;
            }
        }

        // Copying the poster view's x and y places the overlay at the same coordinates.
        this.mirror.overlay.setX(this.mirror.posterView.getX());
        this.mirror.overlay.setY(this.mirror.posterView.getY());

        OverlayView view = this.mirror.overlay;

        synchronized(view) {
            view.type = this.type;
            view.bitmap = this.bitmap;
        }

        // Uses the same version split as ShowLoadingTask: a z of 120 from API 21, and bringToFront
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mirror.overlay.setZ(120.0F);
        } else {
            this.mirror.overlay.bringToFront();
        }
		
        OverlayTag tag = new OverlayTag();
		// As in ShowLoadingTask, the current tag must be an OverlayTag, and only its resource
		// carries over.
		tag.resource = ((OverlayTag)this.mirror.overlay.getTag()).resource;
		tag.z = 120.0F;

		this.mirror.overlay.setTag(tag);
        this.mirror.overlay.setVisibility(View.VISIBLE);

        this.mirror.playButton.setVisibility(View.INVISIBLE);

        this.mirror.overlay.startGif(this.type);
    } 
}
