/*
 * A one-method callback that MainActivity's network callback invokes when the default network is
 * lost.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

/**
 * Told when the network connection is lost.
 */
interface MirrorCallback {
	void onConnectionLost();
}
