/*
 * Starts a broadcast listener and a sync agent, builds the video encoder window, and, where the
 * platform has a system tray, installs a tray icon whose popup holds a status line, an entry that
 * opens the encoder and a quit entry. The last window constructed is kept in a static field, so
 * other code can reach sendMessage, updateStatus and the broadcast listener through getInstance.
 * Menu clicks return through actionPerformed, which tells the items apart by comparing the event
 * source with the stored items.
 */
package org.soltetec.torquedesktop.gui.mainwindow;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JSplitPane;

import org.soltetec.torquedesktop.IOTools;
import org.soltetec.torquedesktop.connectivity.BroadcastListener;
import org.soltetec.torquedesktop.connectivity.SyncAgent;
import org.soltetec.torquedesktop.gui.GUIUtils;
import org.soltetec.torquedesktop.gui.map.Map;
import org.soltetec.torquevideo.gui.GUIWindow;

/**
 * 
 * Main entry point. Starts the sync services and shows a system tray icon
 * with a status line, the video encoder and a quit option.
 * 
 *
 */
public class MainWindow implements ActionListener {

	/**
	 * Set before init runs, so getInstance already returns this window while the services start;
	 * before any window is built it returns null.
	 */
	private static MainWindow instance;

	private BroadcastListener broadcastListener;
	private SyncAgent syncAgent;

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private Map map;
	private Box mapHolder = Box.createVerticalBox();
	private MenuItem exitItem;
	private MenuItem encoderItem;
	private MenuItem statusItem;
	private TrayIcon trayIcon;
	private GUIWindow encoderWindow;

	public MainWindow() {
		instance = this;
		init();
	}

	public void init() {
		broadcastListener = new BroadcastListener();
		broadcastListener.start();
		syncAgent = new SyncAgent();
		syncAgent.start();

		encoderWindow = new GUIWindow();

		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();
			// Any failure in loading the icon or adding it to the tray is only printed; the sync
			// services keep running, and trayIcon or the menu items may stay null.
			try {
				ImageIcon im = new ImageIcon(ImageIO.read(IOTools.load("resource:/icon.png")));
				// The icon is drawn centred on a 24 by 24 transparent canvas: a 16 by 16 icon
				// lands at (4,4), and a larger icon gets a negative offset and is cropped on both
				// sides.
				BufferedImage canvas = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
				canvas.createGraphics().drawImage(im.getImage(), canvas.getWidth() / 2 - im.getIconWidth() / 2, canvas.getHeight() / 2 - im.getIconHeight() / 2, null);

				im = new ImageIcon(canvas);
				PopupMenu popup = new PopupMenu();
				exitItem = new MenuItem("Quit");
				exitItem.addActionListener(this);
				encoderItem = new MenuItem("Encode videos...");
				encoderItem.addActionListener(this);
				statusItem = new MenuItem("Status: Idle");
				statusItem.addActionListener(this);
				popup.add(statusItem);
				popup.add(encoderItem);
				popup.add(exitItem);

				trayIcon = new TrayIcon(im.getImage(), "Torque sync service", popup);
				trayIcon.addActionListener(this);
				tray.add(trayIcon);

			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}

	public void sendMessage(String title, String message) {
		try {
			// Without an installed tray icon, trayIcon is null and the resulting exception is
			// caught and printed, so the message is dropped.
			trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void updateStatus(String status) {
		// statusItem exists only once tray setup has got that far.
		if (statusItem != null) {
			statusItem.setLabel("Status: "+status);
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Events from the status item and from the tray icon itself match neither branch and are
		// ignored.
		if (e.getSource() == exitItem) {
			System.exit(0);
		} else if (e.getSource() == encoderItem) {
			GUIUtils.center(encoderWindow);
			encoderWindow.setVisible(true);
			encoderWindow.toFront();
		}
	}

	public static void main(String[] args) {
		// Done before any Swing component is created, so the encoder window takes the native look.
		GUIUtils.setNativeLookAndFeel();
		new MainWindow();
	}

	public BroadcastListener getBroadcastListener() {
		return broadcastListener;
	}

	public static final MainWindow getInstance() {
		return instance;
	}

}
