/*
 * Stand-in for the support library's alert dialog, under its release build's short name: the
 * framework's AlertDialog, made by y.dY().
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;

public class x extends AlertDialog {
    x(Context context) {
        super(context);
    }
}
