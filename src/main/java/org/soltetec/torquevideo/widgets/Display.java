package org.soltetec.torquevideo.widgets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

import org.soltetec.torquevideo.Paint;

/**
 * A widget of the dashboard. Holds the state that the dashboard sets from dashboard.dat and the
 * log, and that its widgets read when they tick and draw.
 */
public abstract class Display {

	protected int x;
	protected int y;
	protected String pid = "";
	protected long updateTime = 0;
	protected boolean hasChanged = true;
	protected float orientation = 0f;
	protected float currentOrientation = 0f;
	protected int tickCount = 0;
	protected Image sourceBackground;
	protected float maxValue;
	protected float minValue;
	protected float forcedMaximum;
	protected boolean forcedMaximumSet;
	protected float forcedMinimum;
	protected boolean forcedMinimumSet;
	protected float maxValueSeen = 0f;
	protected float rpmSeen = 0f;
	protected float bestValueSeen = Float.MAX_VALUE;
	protected float speedSeen = 0f;

	/**
	 * Dashboard.doDraw scales the Graphics by this before the widget draws.
	 */
	public float displayScale = 1f;

	public void setBackground(Image background) {
		this.sourceBackground = background;
		reload();
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public void setDisplayScale(float displayScale) {
		this.displayScale = displayScale;
	}

	public void setForcedMaximum(float value, boolean set) {
		this.forcedMaximum = value;
		this.forcedMaximumSet = set;
	}

	public void setForcedMinimum(float value, boolean set) {
		this.forcedMinimum = value;
		this.forcedMinimumSet = set;
	}

	/**
	 * Readings come from a finished log, so a widget never waits for its source.
	 */
	public boolean isNotReady() {
		return false;
	}

	/**
	 * Draws the text with the paint's font and colour, over a dark shadow so that it reads over
	 * the video.
	 */
	public void drawString(Graphics2D g, String text, float x, float y, Paint p) {
		g.setFont(p.getFont());
		g.setColor(Color.BLACK);
		g.drawString(text, x + 2, y + 2);
		g.setColor(p.getColor());
		g.drawString(text, x, y);
	}

	public abstract int getSize();

	public abstract float getValue();

	public abstract void doDraw(Graphics2D g);

	public abstract float getScale();

	public abstract int getX();

	public abstract int getY();

	public abstract void setScale(float scale);

	public abstract void setSelected(boolean selected);

	public abstract void setType(String type);

	public abstract void reload();

	public abstract void clearup();

	public abstract String getType();

	public abstract void setUnit(String unit);

	public abstract String getUnit();

	public abstract void setLabel(String label);

	public abstract void setValue(float value, long updateTime);

	public abstract void setX(int x);

	public abstract void setY(int y);

	public abstract void tick();

	public abstract boolean isSelected();

	public abstract String getLabel();
}
