/*
 * Fits one session's video into its display area, keeping the aspect ratio, on the UI thread. It
 * rotates the TextureView from the decoder's frameCounter, centres the view in the area and gives
 * the poster view the same bounds. It then places the title label above the video, the border
 * around video plus label, and the controls at the label's top right. Any exception is caught and
 * logged.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class LayoutImageRunnable implements Runnable {
	private MainActivity activity;
	private ClientSession session;
	private int index;

	LayoutImageRunnable(MainActivity mainActivity, ClientSession s, int i) {
		activity = mainActivity;
		session = s;
		index = i;
	}

	@Override
	public final void run() {
		try {
			if (session.videoDecoder != null) {
				int fcounter = session.videoDecoder.frameCounter;
				// frameCounter 1, 2 and 3 map to 90, 180 and 270 degrees; any other value gives 0.
				switch (fcounter) {
				default:
					session.textureView.setRotation(0);
					break;
				case 1:
					session.textureView.setRotation(90);
					break;
				case 2:
					session.textureView.setRotation(180);
					break;
				case 3:
					session.textureView.setRotation(270);
					break;
				}
			}
			// index is one-based; index 0 throws, and the catch logs it.
			int areaW = activity.displayAreas[index - 1].w;
			int areaH = activity.displayAreas[index - 1].h;
			int videoW = areaW;
			int videoH = areaH;
			// Without a known video size the area's own size is used, so the video fills the area.
			if (session.width > 0)
				videoW = session.width;
			if (session.height > 0)
				videoH = session.height;

			int areaX = activity.displayAreas[index - 1].x;
			int areaY = activity.displayAreas[index - 1].y;
			float videoAR = (float) videoW / (float) videoH;

			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) session.textureView
					.getLayoutParams();
			// Compute where width or height occupies while displaying
			int inspectW = activity.displayAreas[index - 1].w;
			int inspectH = activity.displayAreas[index - 1].h;
			int tmpX = 0;
			int tmpY = 0;
			int tmpW = 0;
			int tmpH = 0;

			float inspectAR = (float) inspectW / (float) inspectH;

			FrameLayout.LayoutParams cLayout = (FrameLayout.LayoutParams) session.titleView
					.getLayoutParams();
			ViewGroup.LayoutParams mParams = session.controlsView
					.getLayoutParams();
			// With two or fewer sessions tmpH is still 0, so no label height is reserved;
			// otherwise labelHeight is used.
			if (MainActivity.sessions.size() <= 2) {
				mParams.height = tmpH;
				cLayout.height = tmpH;
			} else {
				cLayout.height = activity.labelHeight;
				mParams.height = activity.labelHeight;
			}
			session.titleView.setLayoutParams(cLayout);
			session.controlsView.setLayoutParams(mParams);
			// Example: area 800x800 with 1920x1080 video has ratio 1.78 > 1.0, giving 800x450 with
			// top at areaY + 400 - 225 + label height.
			if (videoAR > inspectAR) {
				tmpX = areaX;
				lParams.width = inspectW;
				lParams.height = (int) (inspectW / videoAR);
				tmpY = areaY + (inspectH >> 1) - (lParams.height >> 1)
						+ cLayout.height;
				tmpW = lParams.width;
				tmpH = lParams.height;
			} else {
				// Example: area 1000x500 (ratio 2.0) with 1920x1080 video gives 888x500 at x =
				// areaX + 500 - 444.
				lParams.width = (int) (inspectH * videoAR);
				lParams.height = inspectH;
				tmpX = areaX + (inspectW >> 1) - (lParams.width >> 1);
				tmpY = areaY + cLayout.height;
				tmpW = lParams.width;
				tmpH = lParams.height;
			}

			lParams.setMargins(tmpX, tmpY, tmpW, tmpH);
			session.textureView.setLayoutParams(lParams);
			session.posterView.setLayoutParams(lParams);

			session.titleView.setText(session.clientLabel);
			cLayout.width = tmpW;
			session.titleView.setLayoutParams(cLayout);
			tmpX = lParams.leftMargin;
			// getHeight reports the label height from the last layout pass, not the height just
			// set.
			tmpY = lParams.topMargin - session.titleView.getHeight();
			session.titleView.setX(tmpX);
			session.titleView.setY(tmpY);
			session.titleView.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams olParams = (FrameLayout.LayoutParams) session.borderView
					.getLayoutParams();
			olParams.width = lParams.width;
			olParams.height = lParams.height + session.titleView.getHeight();
			session.borderView.setLayoutParams(olParams);
			session.borderView.setVisibility(View.VISIBLE);
			session.borderView.setX(tmpX);
			session.borderView.setY(tmpY);

			// Adjust the Button Parameters window
			tmpX = tmpX + lParams.width - session.controlsView.getWidth() - 10;
			session.controlsView.setX(tmpX);
			session.controlsView.setY(tmpY);
		} catch (Exception t) {
			Log.v("imirror", "Not able display Jpeg Image");
		}
	}
}
