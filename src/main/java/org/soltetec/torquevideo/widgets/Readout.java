/*
 * Draws a text-only gauge: a label above, a number in the middle and a unit line below, all
 * centred on the meter centre and optionally rotated about it. setValue records each reading and
 * how far apart readings arrive; for some pids it also keeps a running maximum or best time and
 * writes it into the unit text. tick then eases meterValue toward the reading, rebuilds valueText
 * and re-measures it at all three sizes. doDraw only reads these cached strings and bounds, so a
 * new number appears on screen only after tick has run. Methods that change the output set
 * hasChanged.
 */
package org.soltetec.torquevideo.widgets;

import java.awt.Graphics2D;
import java.awt.Image;
import java.text.NumberFormat;

import org.soltetec.torquevideo.Encoder;
import org.soltetec.torquevideo.Paint;
import org.soltetec.torquevideo.Paints;
import org.soltetec.torquevideo.RectF;
import org.soltetec.torquevideo.utils.IOTools;

public final class Readout extends Display {


    /**
     * Layout code: "7" selects the small layout, "11" the medium one and "8" the large one; see
     * setType.
     */
    private String type = "8";
    private boolean selected = false;

    /**
     * Size codes stored in mSize; doDraw and setType branch on them, and any other value falls
     * through to the large layout.
     */
    private final int SMALL = 2;
    private final int MEDIUM = 1;
    private final int LARGE = 0;

    private int mSize = LARGE;
    /**
     * The number actually shown, which tick moves step by step toward value instead of jumping to
     * it.
     */
    private float meterValue = 0f;

    /**
     * Offset from (x, y) to the point that text is centred on and rotation turns about; setType
     * sets it to half the width and height.
     */
    private int xMeterCenter;
    private int yMeterCenter;
    private RectF rect = new RectF();


    private int width = (int) (100f * Encoder.scale);
    private int height = (int) (60f * Encoder.scale);

    private final NumberFormat nf = NumberFormat.getInstance();
    private final NumberFormat nfb = NumberFormat.getInstance();
    private final NumberFormat nfc = NumberFormat.getInstance();

    /**
     * Latest reading from setValue, the target that meterValue eases toward; oldValue holds the
     * previous reading so repeat readings do not set hasChanged.
     */
    private float value = Float.MIN_VALUE;
    private float oldValue = Float.MIN_VALUE;
    private String lcUnitText = "";
    private String unitText = "";
    private final RectF spareRect = new RectF();

    /**
     * Text bounds are cached once per size so that doDraw can centre each string using its width
     * without measuring it again on every frame.
     */
    private final RectF unitTextRect = new RectF();
    private final RectF unitTextRectMed = new RectF();
    private final RectF unitTextRectSmall = new RectF();

    private String labelText = "";
    private final RectF labelTextRect = new RectF();
    private final RectF labelTextRectMed = new RectF();
    private final RectF labelTextRectSmall = new RectF();

    private String valueText = "-";
    private final RectF valueTextRect = new RectF();
    private final RectF valueTextRectMed = new RectF();
    private final RectF valueTextRectSmall = new RectF();

    private final float scale = Encoder.scale;
    private Image background;


    private float lastCheckValue = -9999f;


    /**
     * Only left and right are changed in doDraw, which places them just right of the measured
     * label; the vertical extent stays fixed.
     */
    private final RectF activityRectSmall = new RectF(16 * scale, -45 * scale, 22 * scale, -49 * scale);
    private final RectF activityRectMedium = new RectF(20 * scale, -68 * scale, 28 * scale, -74 * scale);
    private final RectF activityRectF = new RectF(25 * scale, -88 * scale, 35 * scale, -96 * scale);
    private int activityVal = 0;
    float meterScale = 1f;


    float conversionFactor = 1.0f;
    float conversionAdjust = 0.0f;
    private long lastTimeUnitCheck = 0;
    private long nowTime = 0;

    private String pidUnit;

    private String lastUnit = "";
    /**
     * Easing factor from 0 to 24 worked out in setValue; tick divides each step by 25 - rate, so
     * the divisor always stays between 1 and 25.
     */
    private float rate = 24.0f;
    private float lastValue;
    private long lastUpdateTime;

    /**
     * nf shows one decimal, nfb none and nfc two. Grouping is off so that 12345 prints as "12345"
     * and not with a thousands separator.
     */
    public Readout() {
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        nfb.setMaximumFractionDigits(0);
        nfb.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);
        nfb.setGroupingUsed(false);
        nfc.setGroupingUsed(false);
        nfc.setMaximumFractionDigits(2);
        nfc.setMinimumFractionDigits(2);
    }


    @Override
    public int getSize() {
        // Reports the scaled pixel width that setType computed.
        return width;
    }

    @Override
    public float getValue() {
        return value;
    }

    @Override
    public final void doDraw(Graphics2D g) {

        // Draws on a copy of the graphics so that the rotate and translate below do not carry over
        // to the caller; the copy is released at the end.
        final Graphics2D gc = (Graphics2D) g.create();

        // Activity fades from 255 down to 0 at one step per 6 ms since the last update. For
        // example, 600 ms gives 255 - 100 = 155, and 1530 ms or more gives 0.
        if (updateTime != 0) {
            activityVal = 255 - (int) ((System.currentTimeMillis() - updateTime) / 6);
            if (activityVal < 0) {
                activityVal = 0;
            }
            if (activityVal > 255) {
                activityVal = 255;
            }
        }

        if (currentOrientation != 0f) {
            // Rotates about the meter centre in screen coordinates, which is why this happens
            // before the translate below moves the origin.
            gc.rotate(currentOrientation, x + xMeterCenter, y + yMeterCenter);
        }
        if (background != null) {
            gc.drawImage(background, x, y, null);
        }


        // After this, every text position is relative to the centre: a negative y places the label
        // above, a positive y places the value and unit below, and an x of -width/2 centres each
        // string horizontally.
        gc.translate(x + xMeterCenter, y + yMeterCenter);

        String showValue = valueText;
        String myUnit = unitText;
        String myLabel = labelText;

        // For the pid key that starts with the hex of 0xFF1202 plus a comma, the strings drawn may
        // differ from the cached ones, so their bounds are measured again with this graphics
        // context.
        if (pid.startsWith(IOTools.toHex(0xFF1202) + ",")) {
            if (meterValue < 0f && (lcUnitText.contains("psi") || lcUnitText.contains("bar"))) {
                // A negative reading shown in psi or bar becomes a positive number with the label
                // and unit replaced; for example, meterValue -4.91098 gives 10.0, which nf formats
                // as "10.0".
                float tempVal = -meterValue / 0.491098f;
                showValue = nf.format(tempVal);
                myUnit = "in/Hg";
                myLabel = "Vacuum";
            }
            if (mSize == MEDIUM) {
                Paints.READOUT_TEXT_MED_MID.getTextBounds(gc, myUnit, 0, myUnit.length(), unitTextRectMed);
                Paints.READOUT_TEXT_MED_MID.getTextBounds(gc, myLabel, 0, myLabel.length(), labelTextRectMed);
                Paints.READOUT_TEXT_MED.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRectMed);
            } else if (mSize == SMALL) {
                Paints.READOUT_TEXT_SMALL_MID.getTextBounds(gc, myUnit, 0, myUnit.length(), unitTextRectSmall);
                Paints.READOUT_TEXT_SMALL_MID.getTextBounds(gc, myLabel, 0, myLabel.length(), labelTextRectSmall);
                Paints.READOUT_TEXT_SMALL.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRectSmall);

            } else {
                Paints.READOUT_TEXT_MID.getTextBounds(gc, myUnit, 0, myUnit.length(), unitTextRect);
                Paints.READOUT_TEXT_MID.getTextBounds(gc, myLabel, 0, myLabel.length(), labelTextRect);
                Paints.READOUT_TEXT.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRect);

            }
        } else if (pid.startsWith(IOTools.toHex(0xFF125C) + ",")) {
            // This pid shows the target value with two decimals, not the eased meterValue, so its
            // text is measured here instead of relying on tick's cache.
            showValue = nfc.format(value);

            if (mSize == MEDIUM) {
                Paints.READOUT_TEXT_MED.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRectMed);
            } else if (mSize == SMALL) {
                Paints.READOUT_TEXT_SMALL.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRectSmall);

            } else {
                Paints.READOUT_TEXT.getTextBounds(gc, showValue, 0, showValue.length(), valueTextRect);

            }

        }


        if (mSize == SMALL) {
            // drawUnit is called with the same paint and text that the next line draws; the string
            // itself is drawn by drawString.
            drawUnit(gc, 55 * scale, Paints.READOUT_TEXT_SMALL_MID, myUnit);
            drawString(gc, myUnit, -unitTextRectSmall.width() / 2f, 55 * scale, Paints.READOUT_TEXT_SMALL_MID);
            drawString(gc, myLabel, -labelTextRectSmall.width() / 2f, -40 * scale, Paints.READOUT_TEXT_SMALL_MID);
            drawString(gc, showValue, -valueTextRectSmall.width() / 2f, 20 * scale, Paints.READOUT_TEXT_SMALL_VAL);
            // Puts the activity box 3 to 7 scaled pixels to the right of the label's right edge;
            // the label is centred, so half of its width marks that edge.
            activityRectSmall.left = (labelTextRectSmall.width() / 2f + (3 * scale));
            activityRectSmall.right = (labelTextRectSmall.width() / 2f + (7 * scale));

        } else if (mSize == MEDIUM) {
            drawUnit(gc, 80 * scale, Paints.READOUT_TEXT_MED_MID, myUnit);
            drawString(gc, myUnit, -unitTextRectMed.width() / 2f, 80 * scale, Paints.READOUT_TEXT_MED_MID);
            drawString(gc, myLabel, -labelTextRectMed.width() / 2f, -50 * scale, Paints.READOUT_TEXT_MED_MID);
            drawString(gc, showValue, -valueTextRectMed.width() / 2f, 30 * scale, Paints.READOUT_TEXT_MED_VAL);

            activityRectMedium.left = (labelTextRectMed.width() / 2f + (3 * scale));
            activityRectMedium.right = (labelTextRectMed.width() / 2f + (9 * scale));

        } else {
            drawUnit(gc, 110 * scale, Paints.READOUT_TEXT_MID, myUnit);
            drawString(gc, myUnit, -unitTextRect.width() / 2f, 110f * scale, Paints.READOUT_TEXT_MID);
            drawString(gc, myLabel, -labelTextRect.width() / 2f, -75f * scale, Paints.READOUT_TEXT_MID);
            drawString(gc, showValue, -valueTextRect.width() / 2f, 40 * scale, Paints.READOUT_TEXT_VAL);

        }
        gc.dispose();


    }

    /**
     * Measures the unit text into spareRect. When the text has a line break it is split into two
     * lines and the large, medium or small mid paint is swapped for its matching "_SM" variant
     * before measuring.
     */
    public void drawUnit(Graphics2D g, float y, Paint p, String text) {
        if (text.contains("\n")) {
            String firstLine = text.substring(0, text.indexOf("\n"));
            String secondLine = text.substring(text.indexOf("\n") + 1, text.length());

            if (p == Paints.READOUT_TEXT_SMALL_MID) {
                p = Paints.READOUT_TEXT_SMALL_MID_SM;
            } else if (p == Paints.READOUT_TEXT_MED_MID) {
                p = Paints.READOUT_TEXT_MED_MID_SM;
            } else if (p == Paints.READOUT_TEXT_MID) {
                p = Paints.READOUT_TEXT_MID_SM;
            }

            p.getTextBounds(g, firstLine, 0, firstLine.length(), spareRect);
            // Both lines are measured into the same spareRect, so the bounds of the second line
            // are the ones left there.
            p.getTextBounds(g, secondLine, 0, secondLine.length(), spareRect);
        } else {
            p.getTextBounds(g, text, 0, text.length(), spareRect);
        }
    }


    @Override
    public final float getScale() {
        // Returns the per-widget meterScale, not the global Encoder.scale applied to sizes and
        // offsets.
        return meterScale;
    }

    @Override
    public final int getX() {
        return x;
    }

    @Override
    public final int getY() {
        return y;
    }

    @Override
    public final void setScale(final float meterScale) {
        this.meterScale = meterScale;
    }

    @Override
    public final void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public final void setType(final String type) {
        this.type = type;

        // Sets the base size in unscaled pixels. Any type other than these three keeps the current
        // width and height, and they are still multiplied by Encoder.scale below.
        if (type.equals("7")) {
            this.height = 150;
            this.width = 150;
            this.mSize = SMALL;

        } else if (type.equals("11")) {
            this.height = 220;
            this.width = 220;
            this.mSize = MEDIUM;

        } else if (type.equals("8")) {
            this.height = 300;
            this.width = 300;
            this.mSize = LARGE;

        }
        this.width = (int) (width * Encoder.scale);
        this.height = (int) (height * Encoder.scale);

        // Places the centre at half the scaled size; for example, type "11" at scale 1.5 gives 330
        // x 330 with the centre at (165, 165).
        xMeterCenter = width / 2;
        yMeterCenter = height / 2;
        hasChanged = true;
        reload();
    }

    @Override
    public final void reload() {
        // Restores the shared sourceBackground after clearup has dropped it.
        this.background = sourceBackground;
    }

    @Override
    public final void clearup() {
        this.background = null;
    }

    @Override
    public final String getType() {
        return type;
    }


    @Override
    public final void setUnit(String unit) {
        // Returns early for the same or an equal string so that repeat calls, such as every
        // setValue on a max or best pid, skip measuring three times. The lower-case copy set below
        // is what the vacuum check in doDraw searches for "psi" or "bar".
        if (this.unitText == unit || this.unitText.equals(unit)) {
            return;
        }
        this.unitText = unit;
        Paints.READOUT_TEXT_MID.getTextBounds(unit, 0, unit.length(), unitTextRect);
        Paints.READOUT_TEXT_MED_MID.getTextBounds(unit, 0, unit.length(), unitTextRectMed);
        Paints.READOUT_TEXT_SMALL_MID.getTextBounds(unit, 0, unit.length(), unitTextRectSmall);
        this.lcUnitText = unit.toLowerCase();
        hasChanged = true;
    }

    @Override
    public final String getUnit() {
        // For the max and best pids this returns a fixed placeholder instead of the live unit text
        // that setValue writes.
        if (pid.startsWith(IOTools.toHex(0xff1226) + ",") || pid.startsWith(IOTools.toHex(0xff1225) + ",")) {
            return "Max: -";
        } if (pid.startsWith(IOTools.toHex(0xff122d) + ",") || pid.startsWith(IOTools.toHex(0xff122E) + ",") || pid.startsWith(IOTools.toHex(0xff124f) + ",") ||
                pid.startsWith(IOTools.toHex(0xff1230) + ",") || pid.startsWith(IOTools.toHex(0xff122f) + ",")) {
            return "Best: -";
        }
        return unitText;
    }

    @Override
    public final void setLabel(String label) {
        this.labelText = label;
        // Measures the label at every size up front so that doDraw only reads the cached widths.
        Paints.READOUT_TEXT_MID.getTextBounds(label, 0, label.length(), labelTextRect);
        Paints.READOUT_TEXT_MED_MID.getTextBounds(label, 0, label.length(), labelTextRectMed);
        Paints.READOUT_TEXT_SMALL_MID.getTextBounds(label, 0, label.length(), labelTextRectSmall);
        hasChanged = true;
    }

    @Override
    public final void setValue(float value, long updateTime) {

        // nowTime is sampled once per call and is used only for the once-per-second
        // lastTimeUnitCheck stamp below.
        nowTime = System.currentTimeMillis();


        this.updateTime = updateTime;

        // Only a changed value updates rate. The gap in ms since the last change is divided by 50
        // with integer division, capped at 24 and then inverted. For example, readings 200 ms
        // apart give 4 and rate 20, so tick closes a fifth of the gap each time; gaps of 1200 ms
        // or more give rate 0, which means steps of 1/25.
        if (lastValue != value) {
            rate = (Math.abs(updateTime - lastUpdateTime) / 50l);
            lastUpdateTime = updateTime;
            if (rate > 24f) {
                rate = 24f;
            }
            rate = 24f - rate;
        }
        lastValue = value;

        if (lastTimeUnitCheck< nowTime-1000) {
            lastTimeUnitCheck = nowTime;
        }


        if (pid.startsWith(IOTools.toHex(0xff1226) + ",") || pid.startsWith(IOTools.toHex(0xff1225) + ",")) {
            // Keeps the largest reading seen. When rpmSeen is above 0 the unit becomes two lines,
            // for example "Max: 123.4\n5600rpm", which drawUnit then measures with the smaller
            // paint.
            if (value > this.maxValueSeen) {
                this.maxValueSeen = value;
            }
            if (this.rpmSeen > 0) {
                this.setUnit("Max: " + nf.format(this.maxValueSeen) + "\n" + nfb.format(this.rpmSeen) + "rpm");
            } else {
                this.setUnit("Max: " + nf.format(this.maxValueSeen));
            }
        }

        if (pid.startsWith(IOTools.toHex(0xff122E) + ",") || pid.startsWith(IOTools.toHex(0xff122d) + ",") ||pid.startsWith(IOTools.toHex(0xff122f) + ",") ||pid.startsWith(IOTools.toHex(0xff1230) + ",") || pid.startsWith(IOTools.toHex(0xff124f) + ",")) {
            // Readings of 1 or less are ignored. While bestValueSeen still equals Float.MAX_VALUE
            // the unit text is left as it is; afterwards it shows the lowest time with an "s"
            // suffix.
            if (value > 1f && value < this.bestValueSeen) {
                this.bestValueSeen = value;
            }
            if (this.bestValueSeen != Float.MAX_VALUE) {
                if (this.speedSeen > 0) {
                    this.setUnit("Best: " + nf.format(this.bestValueSeen) + "s\n" + nf.format(this.speedSeen));
                } else {
                    this.setUnit("Best: " + nf.format(this.bestValueSeen) + "s");
                }
            }
        }

        // Live data stores the target and leaves formatting to tick. With updateTime 0, only a
        // reading of 0 is handled: it shows "..." when not ready and "-" otherwise, and the
        // oldValue check makes that happen only once per change. A nonzero reading with updateTime
        // 0 is not stored.
        if (this.updateTime != 0) {
            if (value != this.oldValue) {
                this.oldValue = value;
                hasChanged = true;
            }
            this.value = value;
        } else if (this.updateTime == 0 && value == 0f) {
            if (this.oldValue != value) {
                this.oldValue = value;
                this.value = value;
                if (this.isNotReady()) {
                    this.valueText = "...";
                } else {
                    this.valueText = "-";
                }
                Paints.READOUT_TEXT.getTextBounds(this.valueText, 0, this.valueText.length(), valueTextRect);
                Paints.READOUT_TEXT_MED.getTextBounds(this.valueText, 0, this.valueText.length(), valueTextRectMed);
                Paints.READOUT_TEXT_SMALL.getTextBounds(this.valueText, 0, this.valueText.length(), valueTextRectSmall);
                hasChanged = true;
            }
        }
    }

    @Override
    public final void setX(final int x) {
        this.x = x;
        this.hasChanged = true;
    }

    @Override
    public final void setY(final int y) {
        this.y = y;
        this.hasChanged = true;
    }

    @Override
    public final void tick() {
        tickCount++;
        // Moves a share of the remaining gap on each tick and snaps once it is under 0.1. For
        // example, from 0 toward 100 with rate 20, the steps go 20, then 36, and so on.
        if (meterValue != value) {
            final float range = Math.abs(meterValue - value);
            if (range >= .1) {
                if (meterValue < value) {
                    meterValue += (range / (25f - rate));
                } else {
                    meterValue -= (range / (25f - rate));
                }
            } else {
                meterValue = value;
            }
            hasChanged = true;

            // These two pids, and any value beyond ±9999, are shown with no decimals; everything
            // else gets one decimal.
            if (pid.startsWith(IOTools.toHex(0x0C) + ",") || pid.startsWith(IOTools.toHex(0xFF1010) + ",") ||
                    meterValue > 9999 || meterValue < -9999) {
                valueText = nfb.format(meterValue);
            } else {
                valueText = nf.format(meterValue);
            }

            // A small negative value such as -0.04 formats as "-0.0", so the sign is removed to
            // avoid showing a negative zero.
            if ("-0.0".equals(valueText)) {
                valueText = "0.0";
            } else if ("-0".equals(valueText)) {
                valueText = "0";
            }


            Paints.READOUT_TEXT.getTextBounds(valueText, 0, valueText.length(), valueTextRect);
            Paints.READOUT_TEXT_MED.getTextBounds(valueText, 0, valueText.length(), valueTextRectMed);
            Paints.READOUT_TEXT_SMALL.getTextBounds(valueText, 0, valueText.length(), valueTextRectSmall);
        }

        if (currentOrientation != orientation) {
            hasChanged = true;
            if (tickCount++ < 55) {  // Snap straight to the target orientation during the first ticks
                currentOrientation = orientation;
            }
            // After the snap above, range is 0 and the branch below simply confirms the target;
            // later ticks close a tenth of the remaining angle each time until it is under 0.1.
            final float range = Math.abs(currentOrientation - orientation);
            if (range >= .1) {
                if (currentOrientation < orientation) {
                    currentOrientation += (range / 10f);
                } else {
                    currentOrientation -= (range / 10f);
                }
            } else {
                currentOrientation = orientation;
            }
        }
    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    @Override
    public final String getLabel() {
        return labelText;
    }
}
