/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.xuggler;

/**
 * The file a reader reads.
 */
public interface IContainer {

	/**
	 * The length of the video in microseconds.
	 */
	long getDuration();
}
