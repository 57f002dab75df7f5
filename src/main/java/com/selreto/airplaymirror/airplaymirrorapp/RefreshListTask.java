/*
 * Shows a session's poster view and refreshes the recycler and content view. Once more than one
 * session exists, it calls the drawer's aH with the start edge and hides the placeholder, and it
 * always ends with MainActivity.refreshViews.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.view.Gravity;
import android.view.View;

final class RefreshListTask implements Runnable {
    private MainActivity activity;
    private ClientSession mirror;

    RefreshListTask(MainActivity act, ClientSession m) {
        this.activity = act;
        this.mirror = m;
    }

    @Override
    public final void run() {
        mirror.posterView.setVisibility(View.VISIBLE);

        activity.recyclerView.Wg.notifyChanged();
        activity.contentView.invalidate();

        // With zero or one session, the drawer and placeholder are left unchanged.
        if (MainActivity.sessions.size() > 1) {
            activity.drawerLayout.aH(Gravity.START);
            // The recycler may have no placeholder view, hence the null check before hiding it.
            if (activity.recyclerView.placeholderView != null) {
                activity.recyclerView.placeholderView.setVisibility(View.GONE);
            }
        }
        activity.refreshViews();
    }
}
