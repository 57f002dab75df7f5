/*
 * Hides the session's overlay and shows its play button with the pause icon, whereas
 * ShowPlayButtonTask leaves the overlay alone and shows the play icon.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.view.View;

public final class ShowPauseButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public ShowPauseButtonTask(MainActivity activity, ClientSession mirror) {
        this.activity = activity;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        this.mirror.overlay.setVisibility(View.INVISIBLE);

        this.mirror.playButton.setVisibility(View.VISIBLE);
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_pause);
    }
}
