/*
 * Stand-in for the support library's list adapter base, under its release build's short name.
 * Only the members the app calls; it hands on to the framework's BaseAdapter, shown by a ListView.
 */
package android.support.v7.widget;

import android.widget.BaseAdapter;

public abstract class ef extends BaseAdapter {
    /** The adapter's observers: each notice makes the list redraw. */
    public final Observable Wg = new Observable();

    public final class Observable {
        /** The items from start on, count of them, changed. */
        public void V(int start, int count) {
            // Start and count are ignored and the whole list redraws; the support library passes
            // the changed range on to its observers.
            notifyDataSetChanged();
        }

        public void notifyChanged() {
            notifyDataSetChanged();
        }
    }
}
