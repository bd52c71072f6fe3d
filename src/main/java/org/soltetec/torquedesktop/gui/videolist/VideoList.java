/*
 * Lists recorded sessions in a Swing list. The model scans the trackRecorder folder under the
 * settings home and builds one ItemInfo per entry. The renderer draws each ItemInfo as an icon
 * beside a title line and an info line. The model fills itself when constructed, so the list is
 * populated as soon as init installs it, and refresh clears and rebuilds it.
 */
package org.soltetec.torquedesktop.gui.videolist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.soltetec.torquedesktop.objects.ItemInfo;
import org.soltetec.torquedesktop.settings.Settings;

/**
 * 
 * This holds the JList and Model to represent the Videos list
 *
 */
public class VideoList extends JList {

	public VideoList() {
		init();
	}

	public void init() {
		setCellRenderer(new MyListCellRenderer());
		setModel(new MyListModel());
	}

	
	/**
	 * 
	 * Simple list cell. We could use a table and comparators etc to allow sorts etc.
	 *
	 */
	public class MyListCellRenderer extends DefaultListCellRenderer {

		/**
		 * One panel is reused for every cell, so each call must reset all of its labels and its
		 * background.
		 */
		private JPanel layout = new JPanel(new BorderLayout());
		private JLabel icon = new JLabel();
		private JLabel title = new JLabel();
		private JLabel info = new JLabel();

		public MyListCellRenderer() {

			layout.add(icon, BorderLayout.WEST);

			Box b = Box.createVerticalBox();
			b.add(title);
			b.add(info);
			layout.add(b, BorderLayout.CENTER);

			b.setOpaque(false);
			layout.setOpaque(true);
			icon.setOpaque(false);
			title.setOpaque(false);
			info.setOpaque(false);

		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			if (isSelected) {
				layout.setBackground(Color.BLUE);
			} else {
				// Unselected cells take the label's background colour, since the shared opaque
				// panel would otherwise keep the blue of a previously selected cell.
				layout.setBackground(icon.getBackground());

			}

			// Any value that is not an ItemInfo throws ClassCastException here.
			ItemInfo ii = (ItemInfo) value;
			title.setText(ii.getTitle());
			info.setText(ii.getInfo());
			icon.setIcon(ii.getIcon());

			return layout;
		}

	}

	/**
	 * 
	 * Simple list model. It maps the output video directory to entries in the video list 
	 *
	 */
	public class MyListModel extends DefaultListModel {

		private NumberFormat nf;
		private SimpleDateFormat sdf;

		public MyListModel() {
			refresh();
		}

		public void refresh() {
			clear();

			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			nf.setGroupingUsed(true);

			File videoOutputDir = new File(Settings.getInstance().getHomeStr() + File.separator + "trackRecorder");

			// listFiles gives null when the folder is missing or unreadable, which leaves the list
			// empty.
			File[] files = videoOutputDir.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				try {
					ItemInfo ii = new ItemInfo();
					// The entry name must be a millisecond count; a non-numeric name throws, is
					// caught below and the entry is skipped.
					String d = sdf.format(new Date(Long.parseLong(f.getName())));
					// Integer division gives whole kilobytes, e.g. 2,560,000 bytes gives 2500,
					// shown as 2,500 under a locale that groups by thousands; a missing video.mp4
					// has length 0.
					String s = nf.format(new File(f, "video.mp4").length() / 1024);
					ii.setTitle(d);
					ii.setInfo("Size: " + s);
					addElement(ii);
				} catch (Throwable t) {
					t.printStackTrace();// Corrupt directory probably.
				}
			}
		}

	}

}
