/*
 * A plain holder set as the tag on a slot's TextureView and OverlayView, so both carry one index.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

/**
 * Tag of a session's video and overlay views: the slot index, a resource and the overlay's z.
 */
final class OverlayTag {
	int index;
	int resource;
	float z;
}
