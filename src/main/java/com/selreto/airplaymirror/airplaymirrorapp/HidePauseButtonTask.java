/*
 * Hides a session's overlay and play button. The button's image is reset to the pause icon, so
 * making it visible again without setting a new image shows pause.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.view.View;

public final class HidePauseButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public HidePauseButtonTask(MainActivity act, ClientSession m) {
        this.activity = act;
        this.mirror = m;
    }

    @Override
    public final void run() {
        this.mirror.overlay.setVisibility(View.INVISIBLE);
        this.mirror.playButton.setVisibility(View.INVISIBLE);
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_pause);
    }
}
