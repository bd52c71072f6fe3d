/*
 * Locates Torque data on disk and offers small I/O helpers. It builds the trackRecorder folder
 * under the settings home directory. It also scans OS-specific mount roots for "torquerecorder"
 * folders that contain a numerically named session folder holding dashboard.dat. load reads a
 * classpath resource and falls back to a plain file, and toHex formats ints as even-length hex.
 * Results are memoized in the shared static toHexCache, which is never cleared.
 */
package org.soltetec.torquevideo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.soltetec.torquedesktop.settings.Settings;

public class IOTools {

	/** Hex cache */
	public final static HashMap<Integer, String> toHexCache = new HashMap<Integer, String>();

	/**
	 * Get the locaton of the trackRecorder folder
	 */
	public final static File getTorqueFilesLocation() {
		return new File(Settings.getInstance().home, "trackRecorder");
	}

	/**
	 * Attempt to find USB attached files
	 */
	public final static File[] getUSBSyncFilesLocation() {
		Vector<File> v = new Vector<File>();
		String osName = System.getProperty("os.name");

		// Serves as the default when the OS check throws, e.g. when os.name is unset.
		File[] tmp = new File("/mnt").listFiles();
		try {
			if (osName.startsWith("Mac")) {
				tmp = new File("/Volumes").listFiles();
			} else if (osName.startsWith("Win")) {
				tmp = File.listRoots();
			} else {
				tmp = new File("/mnt").listFiles();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		File[] removables = tmp;
		// listFiles returns null when the directory does not exist.
		if (removables == null) {
			removables = new File[0];
		}

		for (File o : removables) {
			try {
				// skip floppy drives
				String name = o.getPath().toLowerCase();
				// Windows roots are listed as "A:\" and "B:\"; these are skipped without being
				// listed.
				if (name.startsWith("a:\\")) {
					continue;
				}
				if (name.startsWith("b:\\")) {
					continue;
				}
				File[] folders = o.listFiles();
				if (folders != null) {
					for (File folder : folders) {
						try {
							if (folder.getName().toLowerCase().equals("torquerecorder")) {
								File[] dashboardFiles = folder.listFiles();
								if (dashboardFiles != null) {
									for (File f : dashboardFiles) {
										try {
											// only numerically named session folders count
											Long.parseLong(f.getName());
											File dashFile = new File(f, "dashboard.dat");
											// Adds the torquerecorder folder itself, not the
											// session folder, and breaks after the first match so
											// each folder is added once.
											if (dashFile.exists() && !v.contains(folder)) {
												v.add(folder);
												break;
											}
										} catch (Throwable e) {
										}
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return v.toArray(new File[v.size()]);
	}

	/**
	 * Load a resource file of type resource:/sample.wav from the classpath or a
	 * file if it doesn't exist as a resource
	 */
	public static InputStream load(final String uri) {
		// Drops the 10-character "resource:/" prefix, e.g. "resource:/nothumb.png" becomes
		// "nothumb.png".
		String fn = uri.substring(10);
		ClassLoader c = IOTools.class.getClassLoader();
		InputStream in = c.getResourceAsStream(fn);
		if (in == null) {
			try {
				in = new FileInputStream(fn);
			} catch (Exception e) {
				System.err.println("Resource " + fn + " not found.");
			}
		}
		// Null if neither a resource nor a file was found; the caller owns and closes the stream.
		return in;
	}

	/**
	 * Returns a hex representation of a int
	 */
	public static String toHex(final int val) {
		String s = toHexCache.get(val);
		if (s != null) {
			return s;
		}

		String ss = Integer.toString(val, 16);
		// Pads odd-length output, e.g. 10 gives "a" and becomes "0a", while 255 stays "ff".
		if (ss.length() % 2 == 1) {
			ss = "0" + ss;
		}
		toHexCache.put(val, ss);
		return ss;
	}
}
