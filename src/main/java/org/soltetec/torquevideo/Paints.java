package org.soltetec.torquevideo;

import java.awt.Color;
import java.awt.Font;

/**
 * The paints of the Readout widget for its three sizes: large (type 8, 300 px), medium (type 11,
 * 220 px) and small (type 7, 150 px), each times Encoder.scale.
 */
public class Paints {

	// Value: measured with READOUT_TEXT*, drawn with READOUT_TEXT*_VAL
	public static final Paint READOUT_TEXT = new Paint(72, Font.BOLD, Color.WHITE);
	public static final Paint READOUT_TEXT_MED = new Paint(52, Font.BOLD, Color.WHITE);
	public static final Paint READOUT_TEXT_SMALL = new Paint(36, Font.BOLD, Color.WHITE);
	public static final Paint READOUT_TEXT_VAL = new Paint(72, Font.BOLD, Color.WHITE);
	public static final Paint READOUT_TEXT_MED_VAL = new Paint(52, Font.BOLD, Color.WHITE);
	public static final Paint READOUT_TEXT_SMALL_VAL = new Paint(36, Font.BOLD, Color.WHITE);

	// Label and unit
	public static final Paint READOUT_TEXT_MID = new Paint(30, Font.PLAIN, Color.WHITE);
	public static final Paint READOUT_TEXT_MED_MID = new Paint(22, Font.PLAIN, Color.WHITE);
	public static final Paint READOUT_TEXT_SMALL_MID = new Paint(16, Font.PLAIN, Color.WHITE);

	// A unit of two lines
	public static final Paint READOUT_TEXT_MID_SM = new Paint(22, Font.PLAIN, Color.WHITE);
	public static final Paint READOUT_TEXT_MED_MID_SM = new Paint(16, Font.PLAIN, Color.WHITE);
	public static final Paint READOUT_TEXT_SMALL_MID_SM = new Paint(12, Font.PLAIN, Color.WHITE);
}
