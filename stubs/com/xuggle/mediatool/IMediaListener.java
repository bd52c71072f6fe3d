/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * Told of each decoded picture.
 */
public interface IMediaListener {

	void onVideoPicture(IVideoPictureEvent event);
}
