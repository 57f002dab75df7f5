/*
 * Click listener that calls the activity drawer's aG with Gravity.START, the same edge that
 * RefreshListTask passes to aH.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.view.Gravity;
import android.view.View;

final class ToggleDrawerListener implements View.OnClickListener {
    private MainActivity activity;

    ToggleDrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.drawerLayout.aG(Gravity.START);
    }
}
