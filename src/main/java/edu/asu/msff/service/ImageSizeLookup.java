package edu.asu.msff.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageSizeLookup {
	/**
	 * The lines (height) and samples (width) of an image file; a file that cannot be read throws
	 * an unchecked exception.
	 */
	public static Long[] getSizeFromFile(String path) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(new File(path))) {
			ImageReader reader = ImageIO.getImageReaders(iis).next();
			reader.setInput(iis, true);
			return new Long[] { (long) reader.getHeight(0), (long) reader.getWidth(0) };
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
