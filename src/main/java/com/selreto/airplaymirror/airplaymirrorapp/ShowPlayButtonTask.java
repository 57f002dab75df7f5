/*
 * Makes the session's play button visible with the system play icon. The overlay's visibility is
 * not touched, so hiding it is left to other tasks.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.view.View;

public final class ShowPlayButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public ShowPlayButtonTask(MainActivity activity, ClientSession mirror) {
        this.activity = activity;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        this.mirror.playButton.setVisibility(View.VISIBLE);
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_play);
    }
}
