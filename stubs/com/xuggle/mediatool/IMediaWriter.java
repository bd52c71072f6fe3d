/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.mediatool;

/**
 * Writes each picture it is told of to a new video; close() finishes the file.
 */
public interface IMediaWriter extends IMediaListener {

	void close();
}
