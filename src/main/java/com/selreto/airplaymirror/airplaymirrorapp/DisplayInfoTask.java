/*
 * Carries a title, a message and a numeric code into MainActivity.showInfo, with the code passed
 * as text.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

public final class DisplayInfoTask implements Runnable {
    private MainActivity activity;
    private String message;
    /**
     * Converted with String.valueOf in run, so 404 reaches showInfo as "404".
     */
    private int code;
    private String title;

    public DisplayInfoTask(MainActivity activity, String title, String userMessage, int code) {
        this.activity = activity;
        this.title = title;
        this.message = userMessage;
        this.code = code;
    }

    @Override
    public final void run() {
        this.activity.showInfo(this.title, this.message, String.valueOf(this.code));
    }
}
