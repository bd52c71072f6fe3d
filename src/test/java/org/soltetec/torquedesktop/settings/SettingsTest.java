/*
 * Checks that Settings gives back the caller's default for each type when no settings file exists
 * yet, and that a value set and saved by one instance is read by a new one. A flag stored as the
 * string "false" comes back from the boolean getter as false.
 */
package org.soltetec.torquedesktop.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void savedKeyIsReadBackAndMissingFileLeavesDefaults() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// Points user.home at a new empty folder, so no earlier settings file can supply values.
		System.setProperty("user.home", home.getPath());

		Settings first = new Settings();
		assertEquals("0", first.getSetting("pairIdTorque-phone", "0"));
		assertEquals(7, first.getSetting("count", 7));
		assertTrue(first.getSetting("flag", true));

		first.setSetting("pairIdTorque-phone", "4321");
		first.setSetting("flag", "false");
		first.save();
		assertTrue(new File(home, ".torqueRecorder/settings.txt").exists());

		Settings second = new Settings();
		assertEquals("4321", second.getSetting("pairIdTorque-phone", "0"));
		assertFalse(second.getSetting("flag", true));
	}
}
