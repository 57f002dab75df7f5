package com.selreto.airplaymirror.airplaymirrorapp;

import android.os.Build;

/**
 * Hides the overlay and shows the play button with the pause icon.
 */
public final class ShowPauseButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public ShowPauseButtonTask(MainActivity activity, ClientSession mirror) {
        this.activity = activity;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        int tag = Build.VERSION.SDK_INT;
        this.mirror.overlay.setVisibility(4);

        this.mirror.playButton.setVisibility(0);
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_pause);
    }
}
