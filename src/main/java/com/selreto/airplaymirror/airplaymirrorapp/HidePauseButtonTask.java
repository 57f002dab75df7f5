package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.Build;

/**
 * Hides both the overlay and the play button.
 */
public final class HidePauseButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public HidePauseButtonTask(MainActivity act, ClientSession m) {
        this.activity = act;
        this.mirror = m;
    }

    @Override
    public final void run() {
        this.mirror.overlay.setVisibility(4);
        int tag = Build.VERSION.SDK_INT;
        this.mirror.playButton.setVisibility(4);
        // The icon is set to pause even though the button is hidden.
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_pause);
    }
}
