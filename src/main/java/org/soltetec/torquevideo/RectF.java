package org.soltetec.torquevideo;

/**
 * A rectangle in float coordinates, as text bounds are measured into.
 */
public class RectF {

	public float left;
	public float top;
	public float right;
	public float bottom;

	public RectF() {
	}

	public RectF(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float width() {
		return right - left;
	}

	public float height() {
		return bottom - top;
	}
}
