/*
 * Stand-in for the support library's alert dialog builder, under its release build's short
 * name. Only the members the app calls; it hands on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class y {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private int icon;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;

    public y(Context context) {
        this.context = context;
    }

    /** Sets the title. */
    public y d(CharSequence title) {
        this.title = title;
        return this;
    }

    /** Sets the message. */
    public y e(CharSequence message) {
        this.message = message;
        return this;
    }

    /** Sets the icon. */
    public y aR(int iconId) {
        this.icon = iconId;
        return this;
    }

    /** Sets the positive button. */
    public y a(CharSequence text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    /** Sets the negative button. */
    public y b(CharSequence text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    /** Creates the dialog. */
    public x dY() {
        x dialog = new x(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (icon != 0)
            dialog.setIcon(icon);
        if (positiveText != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        if (negativeText != null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
        return dialog;
    }
}
