package org.soltetec.torquedesktop.objects;

import javax.swing.Icon;

/**
 * One row of the video list: a title, a line of details and an icon.
 */
public class ItemInfo {

	private String title;
	private String info;
	private Icon icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Icon getIcon() {
		return icon;
	}
}
