/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool.event;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * A decoded picture and its time from the start of the video.
 */
public interface IVideoPictureEvent {

	BufferedImage getImage();

	Long getTimeStamp(TimeUnit unit);
}
