/*
 * Checks the map against a local HTTP server set as the tile server. The server records every path
 * it is asked for and answers 404. The test then checks the centring, the tile requested and the
 * easing of a small move.
 */
package org.soltetec.torquedesktop.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdesktop.swingx.JXMapKit;
import org.junit.Test;
import org.soltetec.torquedesktop.settings.Settings;

import com.sun.net.httpserver.HttpServer;

public class MapTest {

	@Test
	public void asksTheSetTileServerAndEasesTowardNearPositions() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		final Set<String> asked = ConcurrentHashMap.newKeySet();
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		Settings.getInstance().setSetting("tileServer", "http://127.0.0.1:" + server.getAddress().getPort());

		double lat = 51.5;
		double lon = -0.12;
		Map map = Map.createMap();
		map.setMapPosition(lat, lon);
		map.tick();
		JXMapKit kit = map.getMapKit();
		assertEquals(lat, kit.getCenterPosition().getLatitude(), 1e-6);
		assertEquals(lon, kit.getCenterPosition().getLongitude(), 1e-6);

		// Zoom 9 of 16 asks the server for level 7.
		int n = 1 << 7;
		// Web Mercator tile numbering with 128 tiles a side: longitude -0.12 gives x = 63 and
		// latitude 51.5 gives y = 42, so the path is /7/63/42.png.
		int x = (int) Math.floor((lon + 180) / 360 * n);
		double r = Math.toRadians(lat);
		int y = (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
		String tile = "/7/" + x + "/" + y + ".png";
		kit.setSize(512, 512);
		kit.doLayout();
		BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
		// Painting is repeated up to 100 times, 100 ms apart, until the server has seen the path.
		for (int i = 0; i < 100 && !asked.contains(tile); i++) {
			kit.getMainMap().paint(image.getGraphics());
			Thread.sleep(100);
		}
		server.stop(0);
		assertTrue(asked + " lacks " + tile, asked.contains(tile));

		// A step of under 2 degrees is eased a tenth of the way on each tick.
		map.setMapPosition(lat, lon + 0.01);
		map.tick();
		// The 0.01-degree step moves 0.001 after one tick.
		assertEquals(lon + 0.001, kit.getCenterPosition().getLongitude(), 1e-6);
		assertEquals(lat, kit.getCenterPosition().getLatitude(), 1e-6);
	}
}
