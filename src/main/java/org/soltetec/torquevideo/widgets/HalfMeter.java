/*
 * Draws one dashboard gauge as a half-circle: setValue sets a target, tick eases the shown value
 * toward it, and doDraw paints the background, arc, needle and three text lines from the shown
 * value. The geometry is written for the 150-pixel dial and scaled to the size setType chose.
 */
package org.soltetec.torquevideo.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.text.NumberFormat;

import org.soltetec.torquevideo.Encoder;
import org.soltetec.torquevideo.Paint;
import org.soltetec.torquevideo.Paints;
import org.soltetec.torquevideo.RectF;

/**
 * A half-circle dial. The needle sweeps over the top from the minimum on the left to the maximum
 * on the right, with the label above and the value and unit below. Like Readout, the needle eases
 * toward the latest reading on each tick.
 */
public final class HalfMeter extends Display {

    private String type = "8";
    private boolean selected = false;
    private float meterScale = 1f;
    /**
     * Captured once, so a widget keeps the dpi that was current when it was made; size starts as
     * the large dial until setType changes it.
     */
    private final float scale = Encoder.scale;
    private int size = (int) (300 * Encoder.scale);

    private float value = 0f;
    private float meterValue = 0f;
    private String labelText = "";
    private String unitText = "";
    private Image background;

    private final RectF textRect = new RectF();
    /**
     * Always one decimal and no grouping, so 1234.56 shows as 1234.6 and 50 as 50.0.
     */
    private final NumberFormat nf = NumberFormat.getInstance();

    public HalfMeter() {
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        nf.setGroupingUsed(false);
    }

    @Override
    public void doDraw(Graphics2D g) {
        // The transforms go on a copy so the caller's Graphics is left unchanged.
        final Graphics2D gc = (Graphics2D) g.create();
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // As Readout, the widget draws at its own x and y inside the Graphics that the dashboard
        // placed.
        if (background != null) {
            gc.drawImage(background, x, y, size, size, null);
        }
        gc.translate(x + size / 2, y + size / 2);
        // Laid out as the small (type 7) dial, then sized to this type.
        gc.scale(size / (150 * scale), size / (150 * scale));

        gc.setStroke(new BasicStroke(4 * scale));
        gc.setColor(Color.WHITE);
        // The box puts the circle's centre 10 below the middle with radius 60, and angles 0 to 180
        // draw its upper half.
        gc.draw(new Arc2D.Float(-60 * scale, -50 * scale, 120 * scale, 120 * scale, 0, 180, Arc2D.OPEN));

        float range = maxValue - minValue;
        // A zero range gives 0 rather than dividing by zero, and readings past either end pin the
        // needle there; with min 0, max 200 and a shown 50 the fraction is 0.25.
        float fraction = range == 0 ? 0 : Math.max(0f, Math.min(1f, (meterValue - minValue) / range));
        double angle = Math.PI * fraction;
        gc.setColor(Color.RED);
        // The needle is 55 long from the arc's centre and points left at fraction 0, straight up
        // at 0.5 and right at 1.
        gc.draw(new Line2D.Double(0, 10 * scale, -55 * scale * Math.cos(angle), (10 - 55 * Math.sin(angle)) * scale));

        drawCentred(gc, labelText, -58 * scale, Paints.READOUT_TEXT_SMALL_MID);
        drawCentred(gc, nf.format(meterValue), 45 * scale, Paints.READOUT_TEXT_SMALL_VAL);
        drawCentred(gc, unitText, 68 * scale, Paints.READOUT_TEXT_SMALL_MID);
        gc.dispose();
    }

    private void drawCentred(Graphics2D g, String text, float y, Paint p) {
        // Measured with this Graphics' render context so the width matches the glyphs as drawn;
        // starting at minus half of it centres the text on the dial.
        p.getTextBounds(g, text, 0, text.length(), textRect);
        drawString(g, text, -textRect.width() / 2f, y, p);
    }

    @Override
    public void tick() {
        tickCount++;
        // Moves a quarter of the gap per tick and snaps once the gap is under 0.1, so it settles
        // after a finite number of ticks: going from 0 toward 100 it shows 25, 43.75, 57.81 and so
        // on.
        if (meterValue != value) {
            final float range = Math.abs(meterValue - value);
            if (range >= .1) {
                meterValue += (value - meterValue) / 4f;
            } else {
                meterValue = value;
            }
            hasChanged = true;
        }
    }

    @Override
    public void setValue(float value, long updateTime) {
        // Only the target changes here; the needle follows on later ticks.
        this.value = value;
        this.updateTime = updateTime;
        hasChanged = true;
    }

    @Override
    public float getValue() {
        return value;
    }

    @Override
    public void setType(String type) {
        this.type = type;
        // Types "7", "11" and "8" are 150, 220 and 300 pixels before scaling, as for Readout.
        if (type.equals("7")) {
            size = 150;
        } else if (type.equals("11")) {
            size = 220;
        } else if (type.equals("8")) {
            size = 300;
        }
        // Applied after the switch, so type 11 at scale 1.5 becomes 330 pixels.
        size = (int) (size * Encoder.scale);
        hasChanged = true;
        reload();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void reload() {
        this.background = sourceBackground;
    }

    @Override
    public void clearup() {
        this.background = null;
    }

    @Override
    public float getScale() {
        return meterScale;
    }

    @Override
    public void setScale(float meterScale) {
        this.meterScale = meterScale;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setX(int x) {
        this.x = x;
        hasChanged = true;
    }

    @Override
    public void setY(int y) {
        this.y = y;
        hasChanged = true;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Null becomes an empty string because drawCentred takes the text's length.
     */
    @Override
    public void setUnit(String unit) {
        // A log column without "(unit)" gives null.
        this.unitText = unit == null ? "" : unit;
        hasChanged = true;
    }

    @Override
    public String getUnit() {
        return unitText;
    }

    @Override
    public void setLabel(String label) {
        this.labelText = label;
        hasChanged = true;
    }

    @Override
    public String getLabel() {
        return labelText;
    }
}
