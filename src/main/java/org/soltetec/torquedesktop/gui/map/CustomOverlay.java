/*
 * Paints on a JXMapViewer, after the waypoints drawn by the parent painter, a translucent rounded
 * label with the current text near the top left, optionally a box below it that renders the text
 * pane, and an attribution line near the bottom. Nothing is added when text is null. Property
 * changes on the text pane are printed and trigger a repaint of the viewer.
 */
package org.soltetec.torquedesktop.gui.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.WaypointPainter;

public class CustomOverlay extends WaypointPainter implements PropertyChangeListener{
	private String text;
	private String detailText;
	private boolean densityPlot = false;
	private JTextPane htmlPane;

    private final static Hashtable<Class,ImageIcon> imageHash = new Hashtable<Class,ImageIcon>();
	private JXMapViewer mapViewer;
	private String CCSA = "CC-BY-SA - Map © OpenStreetMap contributors";
	private Color CCCOL = Color.gray.darker();
	/**
	 * The tip sits at the origin, with the base 11 pixels above it and 22 pixels wide.
	 */
	static final Polygon triangle = new Polygon();
	/**
	 * Red at alpha 96 of 255, so the map shows through.
	 */
	static final Color densityColor = new Color(255, 0, 0, 96);

	static {
		triangle.addPoint(0, 0);
		triangle.addPoint(11, -11);
		triangle.addPoint(-11, -11);
	}
	
	public CustomOverlay(JXMapViewer mapViewer) {
		this.mapViewer = mapViewer;
		htmlPane = new JTextPane();
		htmlPane.setOpaque(false);
		
		// The overlay listens to its own pane, so each change there repaints the map.
		htmlPane.addPropertyChangeListener(this);
	}

	public void setText(String s) {
		this.text = s;
	}
	

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		System.out.println(evt);
		mapViewer.repaint();
	}
	
	public void setDensityPlot(boolean densityPlot) {
		this.densityPlot = densityPlot;
	}


	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int i, int j) {
		super.doPaint( g, map, i, j);
		int yOffset = 0;
		if (text != null) {
			Rectangle2D b = g.getFont().getStringBounds(text, g.getFontRenderContext());
			g.setPaint(new Color(255,255,255,200));
			// The box starts at (50,10) and is 20 pixels wider and 10 taller than the text bounds;
			// the text baseline sits at y 25, inside it.
			g.fillRoundRect(50,10,(int)b.getWidth()+20,(int)b.getHeight()+10,10,10);
			g.setPaint(Color.BLACK);			
			g.drawRoundRect(50,10,(int)b.getWidth()+20,(int)b.getHeight()+10,10,10);			
			g.drawString(text,60,25);
			// Text 15 pixels high gives a yOffset of 35, truncated to int by the compound
			// assignment.
			yOffset+=(b.getHeight()+20);
			
			// The detail box is drawn only when detailText holds characters.
			if (detailText != null && detailText.length() > 0) {
				Graphics2D ng = (Graphics2D)g.create(50, yOffset, g.getClipBounds().width, g.getClipBounds().height);
				int width = htmlPane.getPreferredScrollableViewportSize().width;
				int height = htmlPane.getPreferredScrollableViewportSize().height;
				// Sizing and validating lays out the pane at its preferred size before it is
				// painted directly onto the graphics.
				htmlPane.setSize(new Dimension(width,height));
				htmlPane.validate();
				ng.setPaint(new Color(255,255,255,200));
				ng.fillRoundRect(0,10,width+20,height+10,10,10);
				ng.setPaint(Color.BLACK);			
				ng.drawRoundRect(0,10,width+20,height+10,10,10);			
				// Insets the pane 5 pixels right and 10 down, to the top of the box.
				Graphics2D newG = (Graphics2D)ng.create(5, 10, ng.getClipBounds().width, ng.getClipBounds().height);
				htmlPane.paint(newG);
				newG.dispose();
				ng.dispose();
			}
			
			g.setColor(CCCOL);
			// The attribution baseline sits 10 pixels above the bottom of the viewer.
			g.drawString(this.CCSA,50,mapViewer.getHeight()-10);
		}
		
	}
}
