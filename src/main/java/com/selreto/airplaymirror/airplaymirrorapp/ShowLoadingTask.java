/*
 * Switches a session's overlay to the loading_play.gif animation, raises the overlay above its
 * siblings, makes it visible and hides the play button.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.Build;
import android.view.View;

public final class ShowLoadingTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public ShowLoadingTask(MainActivity activity, ClientSession mirror) {
        this.activity = activity;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
    
        this.mirror.overlay.loadGif("loading_play.gif");

        OverlayTag newTag = new OverlayTag();
        // The overlay must already carry an OverlayTag. Its resource is copied into a fresh tag
        // whose z is 120.
        OverlayTag tag = (OverlayTag)this.mirror.overlay.getTag();
        newTag.resource = tag.resource;
        newTag.z = 120.0F;

        // setZ needs API 21, so older versions reorder with bringToFront instead, although the tag
        // still records a z of 120.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mirror.overlay.setZ(newTag.z);
        } else {
            this.mirror.overlay.bringToFront();
        }

        this.mirror.overlay.setTag(newTag);
        this.mirror.overlay.setVisibility(View.VISIBLE);
        this.mirror.playButton.setVisibility(View.INVISIBLE);
    }
}
