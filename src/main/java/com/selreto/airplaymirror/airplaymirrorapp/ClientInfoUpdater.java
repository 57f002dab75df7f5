/*
 * Copies a session's clientLabel and title into its views, then refreshes its side-panel row
 * through RefreshAdapterTask, but only if the session is still listed.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

/**
 * Shows a session's updated client information: its title, and its row in the side panel's list.
 * Must run on the UI thread.
 */
public final class ClientInfoUpdater implements Runnable {
	private ClientSession session;

	public ClientInfoUpdater(ClientSession s) {
		session = s;
	}

	@Override
	public final void run() {
		session.titleView.setText(session.clientLabel);
		session.titleLabel.setText(session.title);
		int index = MainActivity.sessions.indexOf(session);
		if (index >= 0)
			new RefreshAdapterTask(session.activity, index).run();
	}
}
