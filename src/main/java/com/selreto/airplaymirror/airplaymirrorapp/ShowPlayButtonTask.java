package com.selreto.airplaymirror.airplaymirrorapp;

/**
 * Shows the play button with the play icon.
 */
public final class ShowPlayButtonTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    public ShowPlayButtonTask(MainActivity activity, ClientSession mirror) {
        this.activity = activity;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        this.mirror.playButton.setVisibility(0);
        this.mirror.playButton.setImageResource(android.R.drawable.ic_media_play);
    }
}
