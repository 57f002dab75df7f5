/*
 * Reports a change at one position and across all sessions to the recycler's Wg object, then calls
 * notifyChanged and invalidates the content view.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

final class RefreshAdapterTask implements Runnable {
    private MainActivity activity;
    private int position;

    RefreshAdapterTask(MainActivity act, int pos) {
        this.activity = act;
        this.position = pos;
    }

    @Override
    public final void run() {
        // The first call covers one item at position; the second covers the range from 0 spanning
        // sessions.size() items.
        activity.recyclerView.Wg.V(this.position, 1);

        activity.recyclerView.Wg.V(0, MainActivity.sessions.size());

        activity.recyclerView.Wg.notifyChanged();
        activity.contentView.invalidate();
    }
}
