/*
 * Finds where Torque recordings sit on removable or mounted storage, and opens resources by a
 * name. The search takes the roots for the current OS and walks two levels down to a folder named
 * torquerecorder, in any letter case. That folder counts only if it holds a numerically named
 * recording folder with a dashboard.dat inside. load tries the class path before the file system.
 */
package org.soltetec.torquedesktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class IOTools {

	/**
	 * Resolves to a .torqueDesktopData folder inside Documents under the user's home directory.
	 */
	public static final File DATA_DIR = new File(System.getProperty("user.home")+File.separator+"Documents"+File.separator+".torqueDesktopData");
	
	
	public static final File getTorqueFilesLocation() {
		String osname = System.getProperty("os.name");
		
		// This /mnt listing stays in place if the OS check throws; for example, a null os.name
		// makes startsWith throw and the catch keeps this value.
		File[] fileRoots = new File("/mnt").listFiles();
		try {
			if(osname.startsWith("Mac")) {
				fileRoots = new File("/Volumes").listFiles();
			} else if(osname.startsWith("Win")) {
				fileRoots=File.listRoots();
			} else {
				fileRoots=new File("/mnt").listFiles();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// listFiles gives null when the directory is missing or cannot be read.
		if (fileRoots == null) {
			return null;
		}
		for (File root : fileRoots) {
			try {
				String lowerCaseName = root.getPath().toLowerCase();
				// Roots whose path starts with a:\ or b:\ are never listed.
				if (!lowerCaseName.startsWith("a:\\") && !lowerCaseName.startsWith("b:\\")) {
					File[] f = root.listFiles();
					if (f != null) {
						for (File f1 : f) {
							try {
								String lname = f1.getName().toLowerCase();
								if (lname.equals("torquerecorder")) {
									File[] f2 = f1.listFiles();
									if (f2 != null) {
										for (File f3 : f2) {
											try {
												// Only numerically named folders are recordings
												Long.parseLong(f3.getName());
												File dashFile = new File(f3, "dashboard.dat");
												if (dashFile.exists()) {
													// The torquerecorder folder itself is returned, not
													// the recording inside it, and the first match
													// across all roots wins.
													return f1;
												}
											} catch (Throwable ignored) {

											}
										}

									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	
	public static InputStream load(String string) {
		// The first ten characters are dropped, and a shorter string throws here. Null is returned
		// when neither the classpath nor the file path opens.
		string=string.substring(10);

			InputStream inputStream = IOTools.class.getClassLoader().getResourceAsStream(string);
			if (inputStream == null) {
				try {
					inputStream = new FileInputStream(string);
				} catch (Exception e) {
					System.err.println("Resource " + string + " not found.");
				}
			}
			return inputStream;
	}
}
