/*
 * Handles the exit choice of the demo-limit prompt by dismissing the dialog and then finishing the
 * activity along with the activities below it in its task that share its affinity.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
     	private DemoLimitTask task;

         ExitClickListener(DemoLimitTask task) {
         	this.task = task;
         }
     	
         @Override
         public final void onClick(DialogInterface dialog, int which) {	
         	dialog.dismiss();
         	task.activity.finishAffinity();
         }
    }
