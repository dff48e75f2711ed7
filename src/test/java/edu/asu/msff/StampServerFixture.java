/*
 * Shared setup for the servlet and params tests, done once in a static initializer when the first
 * subclass loads. It runs fixture.sql on the stamps database and fills the ctx, moc and themis
 * tables. It writes the text files, images and JPEG 2000 files the code reads at fixed absolute
 * paths, then starts Jetty on a free port. The helpers send requests to that port and read back
 * bytes, text, serialized objects or images, or capture standard output; a setup failure becomes
 * ExceptionInInitializerError, so every test in the class fails.
 */
package edu.asu.msff;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Base of the tests: loads the rows and images they read (once), and runs the web application from
 * src/main/webapp in Jetty at /StampServer.
 */
public abstract class StampServerFixture {
	protected static final String MAPPING = "/afs/archive.example/themis/data/mapping/";
	protected static final String HIRISE = "/afs/.archive.example/webmaps/www/hirise/ORB_001200_001299/nomap/PSP_001234_1234.NOMAP.thumb";
	protected static final String CTX_ID = "B01_000001_1234_XN_00N000W";
	/**
	 * The port Jetty bound to, set once the server has started and used by open.
	 */
	static int port;

	protected interface Job {
		void run() throws Exception;
	}

	static {
		try {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/stamps", "stamps", "stamps");
					InputStream in = StampServerFixture.class.getResourceAsStream("/fixture.sql")) {
				// The whole script goes in one execute call, so it may hold several statements.
				c.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			load("ctx", "<db-password>", "TRUNCATE ctx; INSERT INTO ctx VALUES ('" + CTX_ID + "', 'mrox_0001')");
			// M0700789 gets a row but no GIF below, which the not-found test and main's count rely
			// on.
			load("moc", "<db-password>", "TRUNCATE moc; INSERT INTO moc VALUES ('M0700123', 'M07/00123', 'MOC-NA', 1),"
					+ " ('M0700456', 'M07/00456', 'MOC-WA', 1), ('M0700789', 'M07/00789', 'MOC-NA', 1), ('M0700999', 'M07/00999', 'MOC-NA', 0)");
			// CornerFinder reads the footprint at offset 2000; the ring starts in the middle of an edge
			load("themis", "themis", "TRUNCATE themis_pgis_webmap; INSERT INTO themis_pgis_webmap"
					+ " SELECT 'I' || lpad(n::text, 8, '0'), 'POLYGON((5 0, 10 0, 10 10, 0 10, 0 0, 5 0))'"
					+ " FROM generate_series(0, 2000) n");

			write(MAPPING + "BROWSE/I012XXBWS/I01234567.png", "BWS");
			write(MAPPING + "DCS/I012XXDCS/I01234567DCS.png", "DCS");
			write(MAPPING + "RDR_img/I012XXRDR/I01234567RDR.IMG", "RDR");
			// The I012 folder must exist so that a path climbing out through I012/.. resolves to
			// the file outside the root.
			new File(MAPPING + "BROWSE/I012XXBWS/I012").mkdirs();
			// A readable file above the mapping root, for the check that ids climbing out of it
			// are refused.
			write("/afs/archive.example/themis/data/outside.png", "outside the mapping root");
			write("/mgs/viking/gifs/f123axx/f123a45.gif", "VIKING");
			write("/srv/www/data.archive.example/ctx/data/mrox_0001/full/" + CTX_ID + ".jpg", "CTX");
			write("/srv/www/pds-geosciences.wustl.edu/mex-hrsc-rdr01/mex-m-hrsc-3-rdr-v2/mexhrsc_0001/browse/0001/h0001_0000_nd2.jpg", "HRSC");
			image("/mgs/moc/moc_gallery/m07_m12/nonmaps/M07/M0700123.gif", 200, 200);
			image("/mgs/moc/moc_gallery/m07_m12/nonmaps/M07/M0700456.gif", 200, 200);
			image(HIRISE + ".jpg", 64, 64);
			image("/mars/images/sharad/s_0016xx/browse/s_00168901_thm.jpg", 80, 60);
			image("/afs/archive.example/custom/crater.png", 80, 40);
			image("/tmp/stampserver-test/source.png", 64, 64);
			jp2("/afs/archive.example/webmaps/www/ctx/mrox_0001/full/" + CTX_ID + ".jp2", 64, 64);
			jp2("/afs/cell.example/webmaps/www/ctx/mrox_0039/full/P03_002179_2371_XI_57N009W.jp2", 64, 64);
			jp2("/afs/archive.example/tims/T001/l3r12_dcs531.jp2", 60, 40);

			// Port 0 lets the system pick a free port; the real one is read back from the
			// connector after start.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/StampServer");
			// Classes and resources are looked up on the test's class path before the web
			// application's own.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void load(String database, String password, String sql) throws Exception {
		// Each database is reached with a login named after it.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/" + database, database, password)) {
			c.createStatement().execute(sql);
		}
	}

	private static void write(String path, String content) throws Exception {
		// mkdirs creates the missing folders first, so each path must have a parent folder.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	protected static void image(String path, int width, int height) throws Exception {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				bi.setRGB(x, y, (x * 4 % 256) << 16 | (y * 4 % 256) << 8);
		new File(path).getParentFile().mkdirs();
		// The format name is taken from the file extension, such as png, gif or jpg.
		ImageIO.write(bi, path.substring(path.lastIndexOf('.') + 1), new File(path));
	}

	private static void jp2(String path, int width, int height) throws Exception {
		image(path + ".png", width, height);
		// A temporary PNG is converted to JP2 by gdal_translate at that fixed path; inheritIO
		// sends the tool's output to the test console, and a non-zero exit stops setup.
		Process p = new ProcessBuilder("/usr/bin/gdal_translate", "-q", "-of", "JP2OpenJPEG", path + ".png", path).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("gdal_translate failed for " + path);
		new File(path + ".png").delete();
	}

	protected static HttpURLConnection open(String pathAndQuery) throws Exception {
		// openConnection does not send the request; that happens on the first read or status call.
		return (HttpURLConnection) new URL("http://localhost:" + port + "/StampServer/" + pathAndQuery).openConnection();
	}

	protected static byte[] fetch(String pathAndQuery) throws Exception {
		// getInputStream throws for an error status, so fetch suits successful responses only;
		// error bodies are read through getErrorStream.
		try (InputStream in = open(pathAndQuery).getInputStream()) {
			return in.readAllBytes();
		}
	}

	protected static String text(String pathAndQuery) throws Exception {
		return new String(fetch(pathAndQuery), StandardCharsets.UTF_8);
	}

	protected static Object object(String pathAndQuery) throws Exception {
		// The servlets answer with a Java serialized object, read back here as one object.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fetch(pathAndQuery)))) {
			return in.readObject();
		}
	}

	protected static BufferedImage image(byte[] bytes) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	/** What the job printed on standard output. */
	protected static String output(Job job) throws Exception {
		return output("", job);
	}

	/** What the job printed, once that holds the expected text (or five seconds have passed). */
	protected static String output(String expected, Job job) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush on, so printed text reaches the buffer while the job runs.
		System.setOut(new PrintStream(printed, true));
		try {
			job.run();
			// With "" expected, contains is true at once and no waiting happens; otherwise this
			// polls up to 50 times at 100 ms for text other threads print.
			for (int i = 0; i < 50 && !printed.toString().contains(expected); i++)
				Thread.sleep(100);
		} finally {
			// The original stream is restored even when the job throws.
			System.setOut(original);
		}
		return printed.toString();
	}
}
