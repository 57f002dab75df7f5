/*
 * Applies the text typed into the recycler view's input field through MainActivity.applyText. It
 * then hides the soft keyboard using the clicked view's window token.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class SendTextOnClickListener implements View.OnClickListener {
	private MainActivity activity;

	SendTextOnClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final void onClick(View v) {
		activity.applyText(activity.recyclerView.textInput.getText()
				.toString());
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
