package org.soltetec.torquevideo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A font and a colour for text. The size is given for a scale of 1 and grows with Encoder.scale,
 * so the text keeps its place in a widget at any dpi.
 */
public class Paint {

	private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

	private final float size;
	private final int style;
	private final Color color;

	public Paint(float size, int style, Color color) {
		this.size = size;
		this.style = style;
		this.color = color;
	}

	public Font getFont() {
		return new Font(Font.SANS_SERIF, style, 1).deriveFont(size * Encoder.scale);
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Measures the text with the font render context of the Graphics it will be drawn with.
	 */
	public void getTextBounds(Graphics2D g, String text, int start, int end, RectF bounds) {
		measure(text, start, end, g.getFontRenderContext(), bounds);
	}

	public void getTextBounds(String text, int start, int end, RectF bounds) {
		measure(text, start, end, DEFAULT_FRC, bounds);
	}

	private void measure(String text, int start, int end, FontRenderContext frc, RectF bounds) {
		Rectangle2D r = getFont().getStringBounds(text, start, end, frc);
		bounds.left = (float) r.getMinX();
		bounds.top = (float) r.getMinY();
		bounds.right = (float) r.getMaxX();
		bounds.bottom = (float) r.getMaxY();
	}
}
