/*
 * Builds and shows a prompt titled AirPlayMirror saying the demo limit is reached, with an install
 * label tied to InstallProClickListener and an exit label tied to ExitClickListener, then starts
 * an ExpiryTimer.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

public final class DemoLimitTask implements Runnable {
    /**
     * ExitClickListener reaches the activity through this field.
     */
    final MainActivity activity;

    public DemoLimitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        android.support.v7.app.y builder = new android.support.v7.app.y(this.activity);
        builder.d("AirPlayMirror");
        builder.e("Demo Limit Reached! Application Exiting!!");
        builder.aR(R.mipmap.ic_launcher);
        builder.a("Install Pro Version", new InstallProClickListener(this));
        builder.b("Exit", new ExitClickListener(this));
        android.support.v7.app.x alert = builder.dY();
        // Passing false keeps a touch outside the prompt from cancelling it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        new ExpiryTimer(this.activity, 10000, 1000).start();
    }
}
