/*
 * Holds the widgets drawn over video frames together with an off-screen map. load rebuilds the
 * widget list from a dashboard file of key=value lines, while addDisplay and remove edit it one
 * widget at a time. Each change refreshes widgetArray, the array that doDraw iterates. doDraw
 * paints the map at half opacity onto one graphics target and each positioned widget onto the
 * other. widgetArray starts null, so a widget must be loaded or added before the first doDraw.
 */
package org.soltetec.torquevideo;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import javax.swing.JFrame;

import org.soltetec.torquedesktop.gui.map.Map;
import org.soltetec.torquevideo.widgets.Display;
import org.soltetec.torquevideo.widgets.HalfMeter;
import org.soltetec.torquevideo.widgets.Readout;

/**
 *
 * This really manages all the widgets drawn over the video. It loads the widget layout from dashboard configuration files.
 *
 *
 *
 */
public class Dashboard {

	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String DPI = "dpi";
	/**
	 * Display scale given to every widget that load creates, so they are drawn at half size.
	 */
	public static final float DISPLAYSIZE = 0.5f;
	private Vector<Display> widgets = new Vector<Display>();
	private Display[] widgetArray = null;
	private Timer updateTimer;
	private BufferedImage mapImage;
	private float dpi = 1.5f;
	private int width = 0;
	private int height = 0;
	private boolean showMap = true;
	private Map map;

	JFrame mapFrame;
	private AlphaComposite alphaComposite;

	public Dashboard() {
		// Created before setupDefault, which adds the map component to its content pane.
		mapFrame = new JFrame();
		setupDefault();
		resume();
		alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	}

	public float getDPI() {
		return dpi;
	}

	public void remove(Display m) {
		widgets.remove(m);
		widgetArray = widgets.toArray(new Display[0]);

	}

	public void setupDefault() {
		map = Map.createMap();


		mapFrame.getContentPane().add(map.getMapKit());
		mapFrame.pack();

		map.getMapKit().setZoom(0);
		map.getMapKit().setZoomButtonsVisible(false);
		map.getMapKit().setZoomSliderVisible(false);
		map.getMapKit().setMiniMapVisible(false);

	}

	/**
	 * Add a dial meter to the dash
	 */
	public final void addDisplay(Display m) {
		synchronized (this) {
			widgets.add(m);
			widgetArray = widgets.toArray(new Display[0]);
		}
	}

	public final Display[] getDisplays() {
		return widgetArray;

	}

	public void setMapPosition(float latitude, float longitude) {
		map.setMapPosition(latitude, longitude);
	}

	public void tick() {
		map.tick();
	}

	public void setBearingDouble(double bearing) {
		map.setBearing(bearing);
	}

	public void setMapSize(int width, int height) {
		mapFrame.setPreferredSize(new Dimension(width, height));
		mapFrame.setSize(width, height);
		map.getMapKit().setPreferredSize(new Dimension(width, height));
		map.getMapKit().setSize(width, height);
		// doDraw paints the map into this buffer; until this method is called, the map is skipped.
		mapImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public void doDraw(Graphics2D g, Graphics2D m) {

		if (showMap && mapImage != null && map != null) {
			Graphics mg = mapImage.getGraphics();
			map.getMapKit().paint(mg);
			mg.dispose();
			Graphics2D g2 = (Graphics2D) m.create();
			g2.setComposite(alphaComposite);
			g2.drawImage(mapImage, 0, 0, null);
			g2.dispose();
		}

		for (Display display : widgetArray) {
			Graphics2D g2next = (Graphics2D) g.create();
			// Scale is applied before translate, so positions are in scaled units: an x of 200
			// with scale 0.5 lands 100 pixels in.
			g2next.scale(display.displayScale, display.displayScale);
			g2next.translate(display.getX(), display.getY());
			display.doDraw(g2next);
			g2next.dispose();
		}
	}

	public void setMapVisible(boolean b) {
		showMap = b;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void load(File f, Encoder e) {
		synchronized (widgets) {
			try {
				widgets.clear();
				Properties p = new Properties();
				try (FileInputStream fi = new FileInputStream(f)) {
					InputStreamReader isr = new InputStreamReader(fi, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					String line = "";
					// Lines are parsed by hand so the file is decoded as UTF-8. Each line is split
					// at its first '=', lines without one are ignored, and a later duplicate key
					// replaces an earlier one.
					while (line != null) {
						line = br.readLine();
						if (line == null) {
							break;
						}
						if (!line.contains("=")) {
							continue;
						}
						final String name = line.substring(0, line.indexOf('=')).trim();
						final String value = line.substring(line.indexOf('=') + 1, line.length());
						// The reader has decoded the value as UTF-8; restore the escaped degree and
						// subscript-2 characters.
						String newValue = value.trim();
						newValue = newValue.replace("\\u00b0", "\u00B0");
						newValue = newValue.replace("\\u2082", "\u2082");
						p.put(name, newValue);
					}
				} catch (Throwable t) {
					Log.e(getClass().getName(), t.getMessage(), t);
				}

				// This seems to be the size the dash was saved at.
				if (p.getProperty(WIDTH) != null) {
					// When width is present, height and dpi must be present too; a missing one
					// throws into the outer catch, which skips every widget and leaves the list
					// empty.
					width = (int) Double.parseDouble(p.getProperty(WIDTH));
					height = (int) Double.parseDouble(p.getProperty(HEIGHT));
					dpi = Float.parseFloat(p.getProperty(DPI));
				}

				// Dials are loaded with the file's dpi, or with the value already held if the file
				// has none.
				e.loadDials(dpi);

				// Widgets are read at consecutive indices from 0, and reading stops at the first
				// missing x key or at 100; with x0, x1 and x3, only the first two load.
				for (int indexPos = 0; indexPos < 100 && p.getProperty("x" + indexPos) != null; indexPos++) {
					// Each widget has its own catch, so one bad entry is logged and skipped
					// without losing the others; a missing pid, class, min or max makes it fail.
					try {
						float x = Float.parseFloat(p.getProperty("x" + indexPos));
						float y = Float.parseFloat(p.getProperty("y" + indexPos));
						String pid = p.getProperty("pid" + indexPos);
						// Make sure we have a script
						if (!pid.contains(",")) {
							// A pid without a comma gets ",0" appended, so abc becomes abc,0.
							pid = pid + ",0";
						}

						// A missing scale defaults to 1, and a zero scale is also turned into 1
						// below.
						float scale = Float.parseFloat(p.getProperty("scale" + indexPos, "1"));
						String className = p.getProperty("class" + indexPos);
						String unit = p.getProperty("unit" + indexPos);
						String title = p.getProperty("label" + indexPos);
						float max = Float.parseFloat(p.getProperty("max" + indexPos));
						float min = Float.parseFloat(p.getProperty("min" + indexPos));

						System.out.println("Title:" + title);

						if (scale == 0) {
							scale = 1f;
						}

						if (unit != null) {
							unit = unit.replace("Degrees", "\u00B0").replace("Deg.", "\u00B0");
						}

						// Names in the .recorder. package are mapped to .torquevideo., and any
						// name ending in Digital becomes Readout; the class needs a public
						// no-argument constructor and must extend Display.
						String newClassName = className.replace(".recorder.", ".torquevideo.");
						if (newClassName.endsWith("Digital")) {
							newClassName = "org.soltetec.torquevideo.widgets.Readout";
						}

						Display m = (Display) Class.forName(newClassName).newInstance();
						Image source = Encoder.dial;
						// Readout and HalfMeter get the square background; every other widget gets
						// the dial one.
						if (m instanceof Readout || m instanceof HalfMeter) {
							source = Encoder.square;
						}

						m.setBackground(source);
						m.setPid(pid);
						m.setMaxValue(max);
						m.setMinValue(min);
						m.setDisplayScale(DISPLAYSIZE);
						m.setX((int) x);
						m.setY((int) y);
						m.setScale(scale);
						m.setLabel(title);
						m.setUnit(unit);
						m.setForcedMaximum(0f, false);
						m.setType("7");
						m.setForcedMinimum(Float.MAX_VALUE, true);

						widgets.add(m);
					} catch (Throwable t) {
						Log.e(getClass().getName(), t.getMessage(), t);
					}
				}

			} catch (Throwable t) {
				Log.e(getClass().getName(), t.getMessage(), t);
			}
			// Rebuilt even after a failure, so drawing sees whichever widgets did load.
			widgetArray = widgets.toArray(new Display[0]);
		}

	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
