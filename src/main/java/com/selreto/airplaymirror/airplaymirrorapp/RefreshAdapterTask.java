package com.selreto.airplaymirror.airplaymirrorapp;

import android.support.v7.widget.ef;

/**
 * Refreshes the list, first for the single item at position and then for all items.
 */
final class RefreshAdapterTask implements Runnable {
    private MainActivity activity;
    private int position;

    RefreshAdapterTask(MainActivity act, int pos) {
        this.activity = act;
        this.position = pos;
    }

    @Override
    public final void run() {
	
        ef recycler = activity.recyclerView;
        int start = this.position;
		recycler.Wg.V(start, 1);

        ef recycler2 = activity.recyclerView;
        // The count is read on this thread when the task runs.
        int count = MainActivity.sessions.size();
		recycler2.Wg.V(0, count);

        ef recycler3 = activity.recyclerView;
        recycler3.Wg.notifyChanged();
        activity.contentView.invalidate();
    }
}
