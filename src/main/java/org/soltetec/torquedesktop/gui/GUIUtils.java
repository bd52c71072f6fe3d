package org.soltetec.torquedesktop.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.UIManager;

public class GUIUtils {

	/**
	 * Center the given JFrame or JDialog or Window
	 * 
	 * @param frame
	 */
	public static final void center(final Window frame) {
		// Uses the window's current size, so call it after pack() or setSize(); a window larger
		// than the screen gets a negative position.
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		int w = frame.getSize().width;
		int h = frame.getSize().height;

		frame.setLocation((dimension.width - w) / 2, (dimension.height - h) / 2);

	}


	/**
	 * Set the native (system) look and feel
	 */
	public static final void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Throwable t) {
			// On failure the default look and feel stays in place.
			t.printStackTrace();
		}
	}
	
	
	


}
