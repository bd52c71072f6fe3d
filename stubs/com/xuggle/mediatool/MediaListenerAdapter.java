/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * A listener that ignores every event; subclasses override what they need.
 */
public class MediaListenerAdapter implements IMediaListener {

	@Override
	public void onVideoPicture(IVideoPictureEvent event) {
	}
}
