/*
 * Stand-in for the Xuggler media tools (not served by any registry reached here): only the members
 * that this program calls, with decoding and encoding handed on to JCodec.
 */
package com.xuggle.xuggler;

/**
 * Why reading stopped.
 */
public class IError {

	private final String description;

	public IError(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
