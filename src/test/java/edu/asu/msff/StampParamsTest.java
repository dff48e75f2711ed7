/*
 * Runs each instrument's StampParams against the fixture databases and files. It checks that each
 * one's SQL and count SQL give the expected rows, and how setFilter parses and normalizes
 * latitude, longitude and id filters. It also checks the layer, projection and browse settings,
 * and the image size, resolution and cropped files for TIMS, SHARAD and custom stamps. The mains
 * of GenericStampParams and CornerFinder run with their output captured and checked.
 */
package edu.asu.msff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import edu.asu.msff.params.CustomStampParams;
import edu.asu.msff.params.GenericStampParams;
import edu.asu.msff.params.StampParams;
import edu.asu.msff.service.Instrument;

public class StampParamsTest extends StampServerFixture {
	/** The number of rows a query of the instrument's database returns. */
	private static int rows(StampParams params, String sql) throws Exception {
		// Opens the connection through the params' own getDatabaseConnection, so the SQL runs on
		// that instrument's database; the connection and result set both close on return.
		try (Connection c = params.getDatabaseConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			int rows = 0;
			while (rs.next())
				rows++;
			return rows;
		}
	}

	private static int count(StampParams params) throws Exception {
		// getCountSQL must return a row whose first column is the count.
		try (Connection c = params.getDatabaseConnection(); ResultSet rs = c.createStatement().executeQuery(params.getCountSQL())) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void eachInstrumentsSqlRunsOnItsDatabase() throws Exception {
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("CUSTOM", 4);
		expected.put("SHARAD", 1);
		expected.put("STREETS", 1);
		expected.put("TES", 1);
		expected.put("TIMS", 1);
		for (Map.Entry<String, Integer> e : expected.entrySet()) {
			StampParams params = Instrument.valueOf(e.getKey()).params(false);
			assertEquals(e.getKey(), params.getInstrument());
			// getSQL runs with getOrderBy appended, and its row count must equal what the count
			// SQL reports.
			assertEquals(e.getKey(), (int) e.getValue(), rows(params, params.getSQL() + params.getOrderBy()));
			assertEquals(e.getKey(), (int) e.getValue(), count(params));
		}
	}

	@Test
	public void idFilterMatchesFuzzilyOrExactlyPastAThousandCharacters() throws Exception {
		StampParams tims = Instrument.TIMS.params(false);
		tims.setFilter("idList", "t00, it's");
		// The fuzzy form upper-cases each id, wraps it in % for similar to and doubles the quote;
		// T00 matches T001 as a substring, giving one row.
		assertEquals(" AND (upper(tims.pg_key) similar to '(%T00%|%IT''S%)') ", tims.getIDfilter());
		assertEquals(1, rows(tims, tims.getSQL() + tims.getIDfilter()));

		tims = Instrument.TIMS.params(false);
		// 250 copies of x123 push the list past 1250 characters, so the filter becomes an exact in
		// list.
		tims.setFilter("idList", "t00," + String.join(",", Collections.nCopies(250, "x123")));
		assertTrue(tims.getIDfilter().startsWith(" AND (upper(tims.pg_key) in ('T00','X123',"));
		// An exact match no longer finds T001 for T00, so there are no rows.
		assertEquals(0, rows(tims, tims.getSQL() + tims.getIDfilter()));
		tims.setFilter("idList", "t001," + String.join(",", Collections.nCopies(250, "x123")));
		assertEquals(1, rows(tims, tims.getSQL() + tims.getIDfilter()));
		// A fresh params with no idList gives an empty filter.
		assertEquals("", Instrument.TIMS.params(false).getIDfilter());
	}

	@Test
	public void latLonFiltersComeFromSetFilter() throws Exception {
		StampParams p = Instrument.SHARAD.params(false);
		// Before any setFilter the lat and lon filters span the whole globe.
		assertEquals("-90", p.getMinLatFilter());
		assertEquals("90", p.getMaxLatFilter());
		assertEquals("0", p.getMinLonFilter());
		assertEquals("360", p.getMaxLonFilter());
		// Limits given to the fields are no filter values
		assertEquals(0, p.getFilterFields().length);
		// Surrounding spaces are trimmed.
		p.setFilter("minlatitude", " -30 ");
		p.setFilter("maxlatitude", "45");
		// The E suffix is accepted and the value comes back as a double's text.
		p.setFilter("minlongitude", "200E");
		p.setFilter("maxlongitude", "400");
		// 400 is folded to 40.0, and this blank value leaves it as it was.
		p.setFilter("maxlongitude", " ");
		assertEquals("-30", p.getMinLatFilter());
		assertEquals("45", p.getMaxLatFilter());
		assertEquals("200.0", p.getMinLonFilter());
		assertEquals("40.0", p.getMaxLonFilter());
		p.setFilter("minlongitude", "-30");
		// -30 becomes 330.0, the same longitude in 0 to 360.
		assertEquals("330.0", p.getMinLonFilter());
		p.setFilter("minlongitude", "west");
		// Text that is not a number puts the filter back to its default 0.
		assertEquals("0", p.getMinLonFilter());
		p.setFilter("maxorbit", "3000");
		// After the settings above, three fields hold a filter value.
		assertEquals(3, p.getFilterFields().length);
	}

	@Test
	public void layerProjectionBrowseAndImageTypeSettings() throws Exception {
		StampParams sharad = Instrument.SHARAD.params(true);
		// The maps are compared by toString, so the order of their entries matters as well as the
		// content.
		assertEquals("{DISABLE_RENDER_OPTIONS=TRUE, LINE_SHAPES=TRUE}", sharad.getLayerParams().toString());
		assertArrayEquals(new String[] { "http://viewer.example/planetview/inst/sharad/S_1" }, sharad.getBrowseURLs("S_1"));
		assertEquals(Arrays.asList("SHARAD"), sharad.getImageTypes("S_1", null));
		assertEquals("{map_projection_type=UNPROJECTED}", sharad.getProjectionParams("S_1", null).toString());
		StampParams custom = Instrument.CUSTOM.params(false);
		assertEquals("{map_projection_type=CYLINDRICAL, ignore_value=0}", custom.getProjectionParams("1", null).toString());
		assertEquals("{TOOLTIP_COLUMN=stamp_name, DISABLE_WEB_OPTIONS=TRUE}", custom.getLayerParams().toString());
		assertArrayEquals(new String[] { "http://data.example/bin/viewer/main.php?inst=TIMS&id=T001" },
				Instrument.TIMS.params(false).getBrowseURLs("T001"));
		assertEquals(Arrays.asList("DAVINCI"), Instrument.DAVINCI.params(false).getImageTypes(null, null));
		assertEquals("{TOOLTIP_COLUMN=name, DISABLE_RENDER_OPTIONS=TRUE, DISABLE_WEB_OPTIONS=TRUE}",
				Instrument.STREETS.params(false).getLayerParams().toString());
		// TES returns an empty list of image types.
		assertEquals(Collections.emptyList(), Instrument.TES.params(false).getImageTypes("TES1", null));
	}

	@Test
	public void customStampsOfOneUser() throws Exception {
		// The third field of one user's custom params lists that user's sets, here a single one.
		DataField sets = new CustomStampParams("alice").getFields()[2];
		assertArrayEquals(new String[] { "craters" }, sets.values);
		StampParams custom = Instrument.CUSTOM.params(false);
		assertEquals(2, rows(custom, custom.getSQL("alice")));
		// A user name holding a single quote must still give SQL that runs, returning no rows.
		assertEquals(0, rows(custom, custom.getSQL("o'brien")));
	}

	@Test
	public void tesFieldTipsComeFromFieldDesc() throws Exception {
		for (DataField df : Instrument.TES.params(false).getFields()) {
			if ("nadir_opacity".equals(df.getColumnName())) {
				// fieldTip and fieldDesc are read directly, which package access allows because
				// this test sits in DataField's package.
				assertEquals("Opacity tip", df.fieldTip);
				assertEquals("Best fit opacities", df.fieldDesc);
				return;
			}
		}
		throw new AssertionError("no nadir_opacity field");
	}

	/**
	 * Reads the written file and checks its pixel size.
	 */
	private static void assertSize(String path, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(new File(path));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void timsImages() throws Exception {
		StampParams tims = Instrument.TIMS.params(false);
		// The TIMS JP2 is written 60 wide by 40 high, so lines come first as 40, then samples as
		// 60.
		assertArrayEquals(new Long[] { 40L, 60L }, tims.getImageSize("T001", "TIMS", false));
		// 60 samples across the 0.5 degree lower edge
		assertEquals(120, tims.getMaxResolution("T001", "TIMS"), 1e-6);
		// With no region the result is the archive JP2's own path.
		assertEquals("/afs/archive.example/tims/T001/l3r12_dcs531.jp2", tims.getImageFile("T001", "TIMS", 60, null, null, null, null, false));
		// Zoom 60 is half the best 120, so the 60 by 40 region becomes 30 by 20.
		assertSize(tims.getImageFile("T001", "TIMS", 60, "0", "0", "60", "40", false), 30, 20);
		assertEquals(1, rows(tims, tims.getPointsQuery("T001", "TIMS")));
	}

	@Test
	public void sharadImages() throws Exception {
		StampParams sharad = Instrument.SHARAD.params(false);
		// The browse JPEG is 80 wide by 60 high: 60 lines, 80 samples.
		assertArrayEquals(new Long[] { 60L, 80L }, sharad.getImageSize("S_00168901", "SHARAD", false));
		assertEquals("/mars/images/sharad/s_0016xx/browse/s_00168901_thm.jpg", sharad.getLocalImageFile("S_00168901", "SHARAD"));
		// Zoom 1800 of the best 3600 is scale 50
		String tif = sharad.getImageFile("S_00168901", "SHARAD", 1800, "0", "0", "80", "60", false);
		assertTrue(tif, tif.endsWith(".tif"));
		// The 80 by 60 region at scale 50 becomes 40 by 30.
		assertSize(tif, 40, 30);
		assertEquals(1, rows(sharad, sharad.getPointsQuery("S_00168901", "SHARAD")));
		try {
			// An id with ../ steps must throw IllegalArgumentException; returning a path fails the
			// test.
			sharad.getImageFile("s_0016/../../../../../tmp/x", "SHARAD", 1800, "0", "0", "80", "60", false);
			throw new AssertionError("an id out of the image folder was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void customImages() throws Exception {
		StampParams custom = Instrument.CUSTOM.params(false);
		// crater.png is written 80 wide by 40 high.
		assertArrayEquals(new Long[] { 40L, 80L }, custom.getImageSize("1", "CUSTOM", false));
		// 40 lines over 1 degree, 80 samples over 1 degree: the smaller wins
		assertEquals(40, custom.getMaxResolution("1", "CUSTOM"), 1e-6);
		// Zoom 20 of the best 40 halves the 80 by 40 region to 40 by 20.
		String png = custom.getImageFile("1", "CUSTOM", 20, "0", "0", "80", "40", false);
		assertTrue(png, png.endsWith(".png"));
		assertSize(png, 40, 20);
		assertEquals(1, rows(custom, custom.getPointsQuery("1", "CUSTOM")));
	}

	@Test
	public void validationMainPrintsTheTotals() throws Exception {
		String printed = output(() -> GenericStampParams.main(new String[0]));
		// The totals are matched as one string, so their order and their \n line endings must
		// match too.
		assertTrue(printed, printed.contains("total instruments = 7\npassed validation = 6\nfailed validation = 0\n"
				+ "total footprints = 8\nnamed fields = 107\nmissing fields = 55\n"));
	}

	@Test
	public void cornerFinderMainPrintsTheCornersOfAFootprint() throws Exception {
		// CornerFinder reads the fixture footprint, a ring of six points that starts and ends at
		// (5 0), the middle of an edge.
		String printed = output(() -> CornerFinder.main(new String[0]));
		assertTrue(printed, printed.contains("Found a total of 6 points"));
		// Each corner is printed with ") Angle = ", so splitting gives one more piece than there
		// are corners; four are expected.
		assertEquals(printed, 4, printed.split("\\) Angle = ").length - 1);
		// The mid-edge point (5, 0) must not be reported as a corner, and no angle may be NaN.
		assertTrue(printed, !printed.contains("NaN") && !printed.contains("Pt = Point2D.Double[5.0, 0.0]"));
	}
}
