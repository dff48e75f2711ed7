/*
 * Runs GDALTranslate on a fixed source PNG to produce JPEG, PNG and TIFF files in the cache folder
 * and an in-memory image, and runs its servlet, which writes a fixed JPEG file. Each file's name,
 * format and size are then checked.
 */
package edu.asu.msff.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

import edu.asu.msff.StampServerFixture;

public class GDALTranslateTest extends StampServerFixture {
	static final String SOURCE = "/tmp/stampserver-test/source.png";

	private static void assertImage(File file, String format, int width, int height) throws Exception {
		// The name is the source path without slashes, followed by the five arguments joined by
		// colons, for example "tmpstampserver-testsource.png:8:4:40:20:50.".
		assertTrue(file.getName(), file.getName().startsWith("tmpstampserver-testsource.png:8:4:40:20:50."));
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			// Only the header of image 0 is read, using the first reader ImageIO offers for the
			// file.
			ImageReader reader = ImageIO.getImageReaders(iis).next();
			reader.setInput(iis);
			assertEquals(format, reader.getFormatName());
			assertEquals(width, reader.getWidth(0));
			assertEquals(height, reader.getHeight(0));
		}
	}

	@Test
	public void translateCutsScaledRegionsIntoTheCacheFolder() throws Exception {
		// The cache folder is made when it is missing
		if (new File("/tmp/cache").exists()) {
			try (Stream<Path> cached = Files.walk(new File("/tmp/cache").toPath())) {
				// Sorting in reverse order deletes children before their folders, so each folder
				// is empty when removed.
				cached.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		assertImage(GDALTranslate.translate(SOURCE, "8", "4", "40", "20", "50"), "JPEG", 20, 10);
		assertImage(GDALTranslate.translatePNG(SOURCE, "8", "4", "40", "20", "50"), "png", 20, 10);
		assertImage(GDALTranslate.translateTIFF(SOURCE, "8", "4", "40", "20", "50"), "tif", 20, 10);
	}

	@Test
	public void getImageReadsTheRegionInMemory() throws Exception {
		BufferedImage bi = GDALTranslate.getImage(SOURCE, "8", "4", "40", "20", "50");
		assertEquals(20, bi.getWidth());
		assertEquals(10, bi.getHeight());
	}

	@Test
	public void servletConvertsTheCtxJpeg2000File() throws Exception {
		File bob = new File("/tmp/bob.jpg");
		// Deleting the file first makes sure the read checks a file written by this fetch and not
		// one left behind.
		bob.delete();
		fetch("GDALTranslate");
		assertEquals(1280, ImageIO.read(bob).getWidth());
	}
}
