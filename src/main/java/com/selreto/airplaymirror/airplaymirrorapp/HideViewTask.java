package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.Build;

/**
 * Run on the UI thread once the decoder reports its output format.
 */
final class HideViewTask implements Runnable {
   private ClientSession mirror;
     private VideoDecoder decoder;

    HideViewTask(VideoDecoder decoder, ClientSession mirror) {
        this.decoder = decoder;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        int tag = Build.VERSION.SDK_INT;
        // setZ needs API 21, so older versions only invalidate.
        if (tag >= 21) {
            mirror.overlay.setZ(0.0F);
        } else {
            mirror.overlay.invalidate();
        }

        // 4 is View.INVISIBLE.
        mirror.overlay.setVisibility(4);
        mirror.overlay.type = 1;
    }
}
