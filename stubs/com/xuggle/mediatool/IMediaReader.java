/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

/**
 * Reads a video file picture by picture and hands each picture to its listeners, in the order
 * they were added.
 */
public interface IMediaReader {

	void setBufferedImageTypeToGenerate(int type);

	boolean addListener(IMediaListener listener);

	/**
	 * Reads the next picture: null when one was read and handed on, an error at the end of the
	 * file or when the file cannot be decoded.
	 */
	IError readPacket();

	IContainer getContainer();

	void close();
}
