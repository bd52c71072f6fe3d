/*
 * Stand-in for the map tile server, which no machine here reaches. An HTTP server on 127.0.0.1
 * that answers /<z>/<x>/<y>.png with a 256x256 tile drawn for that request: a grid and the tile's
 * z/x/y, so the map shows which tiles it asked for. Anything else is 404.
 * Start: java -cp target/torquedesktop-1.0.jar standins.TileServer <port>
 */
package standins;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TileServer {

	private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TileServer::answer);
		server.start();
		System.out.println("Tile server on http://127.0.0.1:" + port + " (set tileServer to this in settings.txt)");
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(new Color(235, 230, 215));
		g.fillRect(0, 0, 256, 256);
		g.setColor(new Color(180, 180, 200));
		for (int i = 0; i < 256; i += 32) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(m.group(1) + "/" + m.group(2) + "/" + m.group(3), 12, 136);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
