/*
 * VideoDecoder posts this when the decoded format changes. It drops the session's overlay back,
 * hides it, and sets the overlay's type to 1.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.Build;
import android.view.View;

final class HideViewTask implements Runnable {
   private ClientSession mirror;
     private VideoDecoder decoder;

    HideViewTask(VideoDecoder decoder, ClientSession mirror) {
        this.decoder = decoder;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        // setZ exists only from API 21. Older versions get invalidate, which schedules a redraw
        // but does not change the stacking order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mirror.overlay.setZ(0.0F);
        } else {
            mirror.overlay.invalidate();
        }

        mirror.overlay.setVisibility(View.INVISIBLE);
        mirror.overlay.type = 1;
    }
}
