/*
 * Hides one session's video area on the UI thread and rearranges the rest. It shrinks and moves
 * the session's views off screen and resets that view's zoom in the shared VideoTransformer. It
 * then lays out the remaining sessions for one view or several, and refreshes the activity.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

final class ClearVideoViewRunnable implements Runnable {
	private MainActivity activity;
	private ClientSession session;

	ClearVideoViewRunnable(MainActivity mainActivity, ClientSession s) {
		activity = mainActivity;
		session = s;
	}

	@Override
	public final void run() {
		try {
			if (session.textureView != null) {
				FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) session.textureView
						.getLayoutParams();
				// Zero size plus 99999 left and top margins push the view far outside the visible
				// layout.
				lParams.width = 0;
				lParams.height = 0;
				lParams.setMargins(99999, 99999, 0, 0);
				session.textureView.setLayoutParams(lParams);
				// The poster view gets the same LayoutParams object, so it is hidden the same way.
				session.posterView.setLayoutParams(lParams);
				session.titleView.setVisibility(View.INVISIBLE);
				session.posterView.setVisibility(View.INVISIBLE);
				session.borderView.setVisibility(View.INVISIBLE);
				session.controlsView.setVisibility(View.INVISIBLE);

				// Reset the scale of the session's TextureView
				int index = ((OverlayTag) session.textureView.getTag()).index;
				VideoTransformer trans = activity.videoTransformer;
				TextureView videoView = trans.textureViews.get(index);
				trans.scales.set(index, 1.0f);

				// The shared matrix is reset first, so only the 1.0 scale is applied and no
				// earlier transform carries over.
				trans.mMatrix.reset();
				float scale = trans.scales.get(index);
				trans.mMatrix.postScale(scale, scale);
				// Apply transformations to the TextureView
				videoView.setTransform(trans.mMatrix);
				videoView.invalidate();
				FrameLayout.LayoutParams tvParams = (FrameLayout.LayoutParams) videoView
						.getLayoutParams();
				tvParams.width = 0;
				tvParams.height = 0;
				videoView.setLayoutParams(tvParams);

				// The session being cleared is still counted in sessions here.
				if (MainActivity.sessions.size() == 1)
					activity.arrangeSingleView();
				else
					activity.arrangeViews();

				if (MainActivity.sessions.size() <= 1) {
					activity.drawerLayout.aG(Gravity.START);
					if (activity.recyclerView.placeholderView != null)
						activity.recyclerView.placeholderView.setVisibility(View.VISIBLE);
				}
			}
			activity.refreshViews();
		} catch (Exception e) {
			Log.v("imirror", "clear exception");
		}
		// This runs after the catch as well, so the views refresh even when clearing threw.
		activity.refreshViews();
	}
}
