/*
 * Builds a temporary trackRecorder with two numbered recordings and a folder named notes with no
 * video. It checks that VideoList lists only the two, each titled with its id as a local date and
 * time and showing its size.
 */
package org.soltetec.torquedesktop.gui.videolist;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.soltetec.torquedesktop.objects.ItemInfo;

public class VideoListTest {

	@Test
	public void listsRecordingsWithDateAndSize() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		File root = new File(home, ".torqueRecorder/trackRecorder");
		long[] ids = { 1700000000000L, 1700003600000L };
		for (long id : ids) {
			new File(root, "" + id).mkdirs();
			// 3 * 1024 + 100 = 3172 bytes, which must show as Size: 3, whole units of 1024.
			Files.write(new File(root, id + "/video.mp4").toPath(), new byte[3 * 1024 + 100]);
		}
		new File(root, "notes").mkdirs();

		VideoList list = new VideoList();
		assertEquals(2, list.getModel().getSize());
		// Compared as sets, so the list order is not checked.
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			ItemInfo ii = (ItemInfo) list.getModel().getElementAt(i);
			titles.add(ii.getTitle());
			assertEquals("Size: 3", ii.getInfo());
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Set<String> expected = new HashSet<String>();
		for (long id : ids) {
			expected.add(sdf.format(new Date(id)));
		}
		assertEquals(expected, titles);
	}
}
