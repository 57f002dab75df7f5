/*
 * Sets the session's title label to its title, two spaces and the bracketed hh:mm:ss text that
 * ClockTask computes when no duration is known, for example "Song  [00:01:05]".
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class WallClockLabelTask implements Runnable {
     private ClockTask clock;
      private ClientSession mirror;
     private String label;

     WallClockLabelTask(ClockTask clock, ClientSession mirror, String displayTime) {
         this.clock = clock;
         this.mirror = mirror;
         this.label = displayTime;
     }

     @Override
     public final void run() {
         String display = this.mirror.title + "  [" + this.label + "]";
         this.mirror.titleLabel.setText(display);
     }
 }
