/*
 * Checks the ImageServer servlet end to end, through the Jetty server and the files the fixture
 * writes. It covers which bytes or image each instrument and id return, and the error text for
 * absent files or for ids that climb out of the mapping root. It also covers how MOC, CTX and
 * HiRISE region requests are scaled, that the MOC and CTX lookups give their database connections
 * back, and what the servlet's main prints.
 */
package edu.asu.msff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class ImageServerTest extends StampServerFixture {
	/**
	 * Error text for an unreadable file, compared whole, with its CRLF ending.
	 */
	static final String UNABLE = "Unable to access file or URL (afs partition may be unavailable)!\r\n";

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void themisServesBrowseDcsAndImgFiles() throws Exception {
		// The fixture writes each THEMIS file with its type name as its content, so equal bytes
		// show which file each imageType picked.
		assertArrayEquals(bytes("BWS"), fetch("ImageServer?instrument=themis&id=I01234567&imageType=BWS"));
		assertArrayEquals(bytes("DCS"), fetch("ImageServer?instrument=themis&id=I01234567&imageType=DCS"));
		assertArrayEquals(bytes("RDR"), fetch("ImageServer?instrument=themis&id=I01234567&imageType=RDR"));
	}

	@Test
	public void missingFilesAndPathsOutOfTheRootGiveTheErrorText() throws Exception {
		assertEquals(UNABLE, text("ImageServer?instrument=themis&id=I09999999&imageType=BWS"));
		// A readable file, but the id climbs out of the mapping root
		assertEquals(UNABLE, text("ImageServer?instrument=themis&id=I012/../../../../outside&imageType=BWS"));
		assertEquals(UNABLE, text("ImageServer?instrument=viking&id=999A99"));
		assertEquals(UNABLE, text("ImageServer?instrument=hirise&id=PSP_009999_1234"));
		// M0700789 has a database row but no gallery GIF, and MOC answers with its own text.
		assertEquals("File not found\r\n", text("ImageServer?instrument=moc&id=M0700789"));
	}

	@Test
	public void unknownInstrumentFailsBeforeAnythingIsWritten() throws Exception {
		// open only builds the connection; getResponseCode sends the request.
		HttpURLConnection c = open("ImageServer?instrument=galileo&id=X1");
		assertEquals(500, c.getResponseCode());
		// The error body must not hold the unreadable-file text, so the failure has to come before
		// any of it is written.
		assertFalse(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Unable"));
	}

	@Test
	public void mocServesWholeGifOrSubsampledRegionAsJpegAlone() throws Exception {
		// The gallery GIF is written at 200 by 200, so a whole-image request returns that width.
		assertEquals("image/gif", open("ImageServer?instrument=moc&id=M0700123").getContentType());
		assertEquals(200, image(fetch("ImageServer?instrument=moc-na&id=M0700123")).getWidth());

		// Narrow angle, best 8192: zoom 2048 is scale 25, every 4th pixel
		byte[] jpeg = fetch("ImageServer?instrument=moc&id=M0700123&startx=0&starty=0&width=100&height=100&zoom=2048");
		assertEquals(25, image(jpeg).getWidth());
		// The JPEG alone: it ends with its end-of-image marker, no error text after it
		assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
		assertEquals((byte) 0xFF, jpeg[jpeg.length - 2]);
	}

	@Test
	public void mocZoomIsLimitedByTheMocDatabase() throws Exception {
		String region = "&startx=0&starty=0&width=100&height=100";
		// Wide angle, best 128: zoom 1000 falls back to 128, full resolution
		assertEquals(100, image(fetch("ImageServer?instrument=moc&id=M0700456" + region + "&zoom=1000")).getWidth());
		// An unparsable zoom keeps the default 32: scale 25 for wide angle, 1 (every 100th) for narrow
		assertEquals(25, image(fetch("ImageServer?instrument=moc&id=M0700456" + region + "&zoom=x")).getWidth());
		assertEquals(1, image(fetch("ImageServer?instrument=moc&id=M0700123" + region)).getWidth());
	}

	@Test
	public void vikingHiriseCtxAndHrscServeTheirImages() throws Exception {
		assertArrayEquals(bytes("VIKING"), fetch("ImageServer?instrument=viking&id=123A45"));
		assertEquals(64, image(fetch("ImageServer?instrument=hirise&id=PSP_001234_1234")).getWidth());
		// Whole CTX image from the data server, in the volume the ctx database names
		assertArrayEquals(bytes("CTX"), fetch("ImageServer?instrument=ctx&id=" + CTX_ID));
		assertArrayEquals(bytes("HRSC"), fetch("ImageServer?instrument=hrsc&id=h0001_0000"));
	}

	@Test
	public void ctxAndHiriseRegionsAreCutByGdal() throws Exception {
		// Best 8192: zoom 4096 is scale 50
		BufferedImage ctx = image(fetch("ImageServer?instrument=ctx&id=" + CTX_ID + "&startx=0&starty=0&width=64&height=32&zoom=4096"));
		// A 64 by 32 region at scale 50 halves each side, giving 32 by 16.
		assertEquals(32, ctx.getWidth());
		assertEquals(16, ctx.getHeight());
		BufferedImage hirise = image(fetch("ImageServer?instrument=hirise&id=PSP_001234_1234&startx=8&starty=8&width=20&height=10&zoom=8192"));
		// At zoom 8192 the 20 by 10 region keeps its size.
		assertEquals(20, hirise.getWidth());
		assertEquals(10, hirise.getHeight());
	}

	/** Connections open to the database, once no more than atMost are (or five seconds have passed). */
	private static int connections(String database, int atMost) throws Exception {
		// Counts sessions in pg_stat_activity through its own login to the stamps database, so
		// this connection counts only when the database asked about is stamps.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/stamps", "stamps", "stamps");
				PreparedStatement stmt = c.prepareStatement("select count(*) from pg_stat_activity where datname = ?")) {
			stmt.setString(1, database);
			// Polls every 100 ms and stops on the 51st read (i == 50), about five seconds,
			// returning the count even if it is still above atMost.
			for (int i = 0;; i++) {
				try (ResultSet rs = stmt.executeQuery()) {
					rs.next();
					if (rs.getInt(1) <= atMost || i == 50)
						return rs.getInt(1);
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void mocAndCtxLookupsCloseTheirConnections() throws Exception {
		// Integer.MAX_VALUE makes the first read return at once, giving the baseline.
		int moc = connections("moc", Integer.MAX_VALUE);
		int ctx = connections("ctx", Integer.MAX_VALUE);
		for (int i = 0; i < 3; i++) {
			fetch("ImageServer?instrument=moc&id=M0700123");
			fetch("ImageServer?instrument=ctx&id=" + CTX_ID);
		}
		// Waits for the count to fall back to the baseline; a connection left open by any of the
		// six requests keeps it higher and fails the check after the timeout.
		assertEquals(moc, connections("moc", moc));
		assertEquals(ctx, connections("ctx", ctx));
	}

	@Test
	public void mainCountsMocGalleryFiles() throws Exception {
		// The fixture writes GIFs for M0700123 and M0700456 but not M0700789, which gives the
		// found, missing and named-path lines.
		String printed = output(() -> ImageServer.main(new String[0]));
		assertTrue(printed, printed.contains("2 records found"));
		assertTrue(printed, printed.contains("1 records couldn't be found"));
		assertTrue(printed, printed.contains("Couldn't find: /mgs/moc/moc_gallery/m07_m12/nonmaps/M07/M0700789.gif"));
	}
}
