/*
 * Keeps application settings as one lazily created Properties set, read from settings.txt in the
 * .torqueRecorder folder when constructed and written back only by save; getSetting converts
 * stored text to the requested type or returns the default when the key is absent.
 */
package org.soltetec.torquedesktop.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 
 * Just as the name implies, it manages the application settings. These are held in memory and written back to disk on request. 
 *
 */
public class Settings {

	public File home = new File(System.getProperty("user.home") + File.separator + ".torqueRecorder");
	public String homeStr = System.getProperty("user.home") + File.separator + ".torqueRecorder";
	public static final String PAIR_ID = "pairId";
	public static Settings instance = null;

	public static final synchronized Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	private Properties properties = new Properties();

	public Settings() {
		load();
	}

	public void load() {
		// A missing or unreadable file only prints a trace and leaves the properties empty, so
		// every lookup falls back to its default.
		try (FileInputStream in = new FileInputStream(homeStr + File.separator + "settings.txt")) {
			properties.load(in);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void save() {
		// The folder is created first so that a first save on a fresh machine can open the file.
		new File(homeStr).mkdirs();
		try (FileOutputStream out = new FileOutputStream(homeStr + File.separator + "settings.txt")) {
			properties.save(out, "");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public File getHome() {
		return home;
	}

	public String getHomeStr() {
		return homeStr;
	}

	public String getSetting(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getSetting(String key, int defaultValue) {
		// The default is turned into text and parsed again; a stored non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty(key, "" + defaultValue));
	}

	public boolean getSetting(String key, boolean defaultValue) {
		// Any stored text other than true, ignoring case, reads as false.
		return Boolean.parseBoolean(properties.getProperty(key, "" + defaultValue));
	}

	public void setSetting(String key, String value) {
		properties.setProperty(key, value);
	}

}
