/*
 * Runs on a timer thread, builds a time label for a mirror session and hands it to the UI thread.
 * When the session has a positive duration, the label is the elapsed position plus the total
 * duration, posted through ElapsedLabelTask; otherwise it is the calendar's hour, minute and
 * second for the position, posted through WallClockLabelTask.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

final class ClockTask extends TimerTask {
    private MainActivity activity;
    private Calendar calendar;
    private ClientSession mirror;

    ClockTask(MainActivity activity, Calendar calendar, ClientSession mirror) {
        this.activity = activity;
        this.calendar = calendar;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        // The cast truncates position to whole seconds before scaling to milliseconds; the
        // calendar reads the value back in its own time zone, and only the else branch uses it.
        this.calendar.setTimeInMillis((long)this.mirror.position * 1000L);
        String time;
        if (this.mirror.duration > 0.0D) {
            // A position of 3725.4 gives floor(1.03)=1, floor(125.4/60)=2 and floor(5.4)=5, so the
            // text is 01:02:05.
            time = String.format(
                "%02.0f:%02.0f:%02.0f", Math.floor(this.mirror.position / 3600.0D), 
                Math.floor(this.mirror.position % 3600.0D / 60.0D), Math.floor(this.mirror.position % 60.0D)
            );
            long millis = (long)(this.mirror.duration * 1000.0D);
            // The total duration is formatted here, so a duration of 90.5 becomes 90500 ms and
            // then 00:01:30.
            String remaining = String.format(
                "%02d:%02d:%02d", 
                TimeUnit.MILLISECONDS.toHours(millis), 
                TimeUnit.MILLISECONDS.toMinutes(millis) 
                    % TimeUnit.HOURS.toMinutes(1L), 
                TimeUnit.MILLISECONDS.toSeconds(millis) 
                    % TimeUnit.MINUTES.toSeconds(1L)
            );
            time = time + " - " + remaining;
            // The label changes a view, so it is posted with runOnUiThread rather than set on this
            // timer thread.
            this.activity.runOnUiThread(new ElapsedLabelTask(this, this.mirror, time));
        } else {
            time = String.format(
                "%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), 
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            this.activity.runOnUiThread(new WallClockLabelTask(this, this.mirror, time));
        }

    }
}
