/*
 * Serves one image per request, chosen by id, instrument and imageType. doPost caps the zoom with
 * getMaxResolution, then a per-instrument branch resolves a local file, a remote URL or an
 * in-memory cropped BufferedImage. Region reads use ImageIO for MOC and GDALTranslate for CTX and
 * HiRISE. Local paths are kept only when isUnder confirms they lie in that instrument's base
 * directory. The result goes out through one of three returnFile overloads, tried in the order
 * image, file, URL. getFilePathToMOC maps a MOC id to its gallery GIF, and main counts how many
 * database IDs resolve to existing files.
 */
package edu.asu.msff;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import edu.asu.msff.BrowseLookup.Instruments;
import edu.asu.msff.service.Database;
import edu.asu.msff.util.GDALTranslate;

public class ImageServer extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;

	static {
		try {
			// Register the JDBC drivers for MySQL and PostgreSQL.
			Class.forName("com.mysql.jdbc.Driver");
			Class.forName("org.postgresql.Driver");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}// end static

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Both HTTP methods share one handler, so GET and POST accept the same parameters.
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		long startTime = System.currentTimeMillis();

		// Get the image id, type and instrument from the request
		String filename = request.getParameter("id");
		String imageType = request.getParameter("imageType");
		if (imageType == null)
			imageType = "";
		String instrumentStr = request.getParameter("instrument");
		if (instrumentStr == null)
			instrumentStr = "";
		// Any instrument value starting with "moc" collapses to the single MOC constant.
		if (instrumentStr.startsWith("moc"))
			instrumentStr = "moc";
		
		// valueOf throws IllegalArgumentException for an unknown or empty name, so a missing
		// instrument parameter fails before any file work.
		Instruments instrument = Instruments.valueOf(instrumentStr.toUpperCase());
		
		// Runs before the zoom is parsed; for MOC this queries the database.
		int maxResolution = getMaxResolution(filename, instrument);

		String startx = request.getParameter("startx");
		String starty = request.getParameter("starty");
		String height = request.getParameter("height");
		String width = request.getParameter("width");
		String zoomStr = request.getParameter("zoom");
		// Default zoom is 32; an unparsable value prints the trace and keeps 32.
		int zoom = 32;
		if (zoomStr != null) {
			try {
				zoom = Integer.parseInt(zoomStr);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		// Requested resolution is higher than available; fall back to the best available
		if (zoom > maxResolution)
			zoom = maxResolution;
		
		// Calculate the file location
		String fileName = null;
		File file = null;
		URL url = null;
		BufferedImage bi = null;

		
		switch(instrument) {
			case THEMIS : {
				String loc = "";
				// Paths use the id's first four characters plus "XX" as a bucket; for example,
				// imageType "RDR" and id "I01234005" give .../RDR_img/I012XXRDR/I01234005RDR.IMG.
				if (imageType.startsWith("D") && filename.startsWith("I")) {
					loc = "/afs/archive.example/themis/data/mapping/DCS/";
					loc += filename.substring(0,4) + "XXDCS/" + filename + imageType + ".png";
				}
				else if (imageType.startsWith("BWS")) {
					loc = "/afs/archive.example/themis/data/mapping/BROWSE/";
					loc += filename.substring(0,4) + "XXBWS/" + filename + ".png";
				}
				else {
					loc = "/afs/archive.example/themis/data/mapping/" + imageType + "_img/";
					loc += filename.substring(0,4) + "XX" + imageType + "/" +
						filename + imageType + ".IMG";
				}
				System.out.println("loc = " + loc);
	
				// Try to load image from file system
				file = new File(loc);
				// The file is kept only if it is readable and inside the THEMIS base. Otherwise
				// file is null and the response reports that it cannot be accessed.
				if (!file.canRead() || !isUnder("/afs/archive.example/themis/data/mapping/", loc))
					file = null;
				fileName = loc;
				break;
			}
			case MOC : {
				// calculate the file location
				String loc = getFilePathToMOC(filename);
				System.out.println("Loc is now: " + loc);
				
				// Convert between zoom and scale (percent of full resolution)
				int scale = (int)(zoom * 100.0 / maxResolution);
				if (scale < 1)
					scale = 1;

				// Try to load the image from the file system
				if (!isUnder("/mgs/moc/moc_gallery", loc)) {
					file = null;
				} else if (startx == null || startx.length() == 0 
					|| starty == null || starty.length() == 0
					|| height == null || height.length() == 0
					|| width == null || width.length() == 0) {
					file = new File(loc);
					fileName = loc;
				} else {
					// User has specified a region, so read it out
					// specifically
					File f = new File(loc);
	
					// If ImageIO has no reader for the file, readers.next() throws
					// NoSuchElementException out of doPost.
					ImageInputStream iis = ImageIO.createImageInputStream(f);
					Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
	
					// Get the first available ImageReader
					ImageReader reader = readers.next();
	
					// Prepare to read data from the image
					reader.setInput(iis, true);
	
					// Non-numeric region parameters throw NumberFormatException out of doPost.
					Rectangle rect = new Rectangle(Integer.parseInt(startx), Integer.parseInt(
							starty), Integer.parseInt(width), Integer.parseInt(height));
	
					// Create a param object to define the metadata used to read
					// from the image
					ImageReadParam param = reader.getDefaultReadParam();
					param.setSourceRegion(rect);
	
					// Converts percent to a pixel step: scale 25 reads every 4th pixel in each
					// direction, scale 100 reads every pixel, and scale 1 reads every 100th.
					int mocScale = (int) (100.0 / scale);
					System.out.println("Using every " + mocScale + " pixel");
					param.setSourceSubsampling(mocScale, mocScale, 0, 0);
						
					// Actually read the image
					try {
						// The finally block releases the reader and closes the stream even when
						// the read throws.
						bi = reader.read(0, param);
					} finally {
						reader.dispose();
						iis.close();
					}
				}
				System.out.println("Moc loc: " + fileName);
				break;
			}
			case VIKING : {
				// calculate the file location
				String loc = "/mgs/viking/gifs/f";
				// The id is lowercased: "123A45" gives /mgs/viking/gifs/f123axx/f123a45.gif.
				loc += filename.substring(0,4).toLowerCase() + "xx/f" + 
					filename.toLowerCase() + ".gif";
	
				// Try to load image
				file = new File(loc);
				if (!file.canRead() || !isUnder("/mgs/viking/gifs/", loc))
					file = null;
				fileName = loc;
				System.out.println("Viking loc: " + fileName);
				break;
			}
			case CTX : {
				String vol = "";
				// vol stays "" if no row is found or the query fails, and the path is still built
				// with an empty volume segment.
				try (Connection c = Database.getConnection("ctx")) {
					PreparedStatement stmt = c.prepareStatement("select volume_id from ctx where product_id=?");
					stmt.setString(1, filename);
					ResultSet rs = stmt.executeQuery();
					if (rs.next())
						vol = rs.getString(1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				int scale = (int) (zoom * 100.0 / maxResolution);
				if (scale < 1)
					scale = 1;
				
				// Without a full region, the whole JPEG is streamed from the remote URL. With a
				// region, the local .jp2 is preferred, falling back to .jpg, and the crop is made
				// through GDALTranslate with the scale passed as text.
				if (startx == null || startx.length() == 0
						|| starty == null || starty.length() == 0
						|| height == null || height.length() == 0
						|| width == null || width.length() == 0) {
					String loc = "http://data.archive.example/ctx/data/" + vol + "/full/" + filename + ".jpg";
					url = new URL(loc); 
					System.out.println("Ctx loc: " + loc);
				} else {
					String infile = "/afs/archive.example/webmaps/www/ctx/" + vol + "/full/" + filename;
					File f = new File(infile + ".jp2");
					if (!f.exists())
						f = new File(infile + ".jpg");
					if (isUnder("/afs/archive.example/webmaps/www/ctx/", f.getPath())) {
						file = GDALTranslate.translate(f.getAbsolutePath(), startx, starty, width, height, scale + "");
						fileName = file.getAbsolutePath();
					}
				}
				break;
			}
			case HIRISE : {
				if (startx == null || startx.length() == 0 
						|| starty == null || starty.length() == 0
						|| height == null || height.length() == 0
						|| width == null || width.length() == 0) {
					String loc = "/afs/.archive.example/webmaps/www/hirise/ORB_";
					// Characters 4 to 7 of the id pick the orbit bucket: "PSP_001234_1800" gives
					// ORB_001200_001299/nomap/PSP_001234_1800.NOMAP.thumb.jpg.
					loc += filename.substring(4,8) + "00_" + filename.substring(4,8) + "99/nomap/" + 
						filename + ".NOMAP.thumb.jpg";
					// Any "COLOR" anywhere in the path becomes "RGB".
					if (loc.contains("COLOR"))
						loc = loc.replace("COLOR", "RGB");
					file = new File(loc);
					if (!file.canRead() || !isUnder("/afs/.archive.example/webmaps/www/hirise/", loc))
						file = null;
					fileName = loc;
					System.out.println("HiRISE file: " + loc);
				} else {
					int scale = (int) (zoom * 100.0 / maxResolution);
					if (scale < 1)
						scale = 1;
					
					String infile = "/afs/.archive.example/webmaps/www/hirise/ORB_";
					infile += filename.substring(4,8) + "00_" + filename.substring(4,8) + "99/nomap/" + 
						filename + ".NOMAP.thumb";
					if (infile.contains("COLOR"))
						infile = infile.replace("COLOR", "RGB");
					File f = new File(infile + ".jp2");
					if (!f.exists())
						f = new File(infile + ".jpg");
					if (isUnder("/afs/.archive.example/webmaps/www/hirise/", f.getPath())) {
						file = GDALTranslate.translate(f.getAbsolutePath(), startx, starty, width, height, scale + "");
						fileName = file.getAbsolutePath();
					}
				}
				break;
			}
			case HRSC : {
				String loc = "http://pds-geosciences.wustl.edu/mex-hrsc-rdr01/mex-m-hrsc-3-rdr-v2/mexhrsc_0001/browse/";
				// No region support; "H1234_0000_ND3" gives .../browse/1234/H1234_0000_nd2.jpg.
				loc += filename.substring(1, 5) + "/" + filename.substring(0, 10) + "_nd2.jpg";
				System.out.println("Image loc: " + loc);
				url = new URL(loc);
				break;
			}
		}

		// Error text below goes to this same stream without a content type being set.
		ServletOutputStream out = response.getOutputStream();
		// Try to return the file
		try {
			// Priority is in-memory image, then local file, then URL. The file and URL content
			// types are inferred by the servlet context from the file extension.
			if (bi != null) {
				response.setContentType("image/jpeg");
				returnFile(bi, out);
			}
			else if (file != null) {
				String contentType = getServletContext().getMimeType(fileName);
				response.setContentType(contentType);
				returnFile(fileName, out);
			} else if(url != null) {
				String contentType = getServletContext().getMimeType(url.getFile());
				response.setContentType(contentType);
				returnFile(url, out);
			} else
				out.println("Unable to access file or URL (afs partition may be unavailable)!");
		} catch (FileNotFoundException e) {
			// Returning a string saying "File not found" may be specific to
			// your
			// application.
			out.println("File not found");
		} catch (IOException e) {
			// Problem directly returning file to output stream.
			out.println("Problem sending file: " + e.getMessage());
		}
		System.out.println("Total time: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Copies in 4 KB chunks until EOF and closes only the input; the caller owns out.
	 */
	public static void returnFile(String filename, OutputStream out)
			throws FileNotFoundException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			byte[] buf = new byte[4 * 1024]; // 4K buffer
			int bytesRead;
			while ((bytesRead = fis.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		} finally {
			if (fis != null)
				fis.close();
		}
	}
	
	/**
	 * Same copy loop as the file version, reading from the URL's stream; out is left open.
	 */
	public static void returnFile(URL imageURL, OutputStream out)
			throws FileNotFoundException, IOException {
		InputStream fis = null;
		try {
			fis = imageURL.openStream();
			byte[] buf = new byte[4 * 1024]; // 4K buffer
			int bytesRead;
			while ((bytesRead = fis.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		} finally {
			if (fis != null)
				fis.close();
		}
	}
	
	public static void returnFile(BufferedImage image, OutputStream out)
	throws FileNotFoundException, IOException {
		// Always encodes as JPEG, matching the content type doPost sets.
		ImageIO.write(image, "JPEG", out);
	}
	
	/**
	 * Both paths are normalized so ".." segments are resolved before comparing. Path.startsWith
	 * matches whole name elements, so /mgs/viking/gifsX is not under /mgs/viking/gifs/. An
	 * unparsable path counts as outside.
	 */
	private static boolean isUnder(String base, String path) {
		try {
			return Paths.get(path).normalize().startsWith(Paths.get(base).normalize());
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	/**
	 * The first three characters pick the phase. Listed phases map to ab1_m04, and "C"
	 * (case-sensitive) maps to cal. Otherwise characters 1 and 2 are parsed as a number
	 * (non-digits throw) and matched to a range directory by the leading letter. "E0512345" gives
	 * /mgs/moc/moc_gallery/e01_e06/full_gif_non_map/E05/E0512345.gif, and an unmatched id lands
	 * directly under moc_gallery.
	 */
	public static String getFilePathToMOC(String imageId) {
		String phase = imageId.substring(0,3);
		String sub_dir = "";
		String source_dir = "";
		
		if (phase.equalsIgnoreCase("AB1") || phase.equalsIgnoreCase("FHA") ||
				phase.equalsIgnoreCase("M00") || phase.equalsIgnoreCase("M01") ||
				phase.equalsIgnoreCase("M02") || phase.equalsIgnoreCase("M03") ||
				phase.equalsIgnoreCase("M04") || phase.equalsIgnoreCase("SP1") ||
				phase.equalsIgnoreCase("SP2"))
			sub_dir = "/ab1_m04/nonmaps";
		else if (phase.startsWith("C"))
			sub_dir = "/cal/nonmaps";
		else {
			String numStr = imageId.substring(1,3);
			int num = Integer.parseInt(numStr);
			if (phase.startsWith("M")) {
				if (7 <= num && num <= 12)
					sub_dir = "/m07_m12/nonmaps/M" + numStr;
				if (13 <= num && num <= 18)
					sub_dir = "/m13_m18/full_gif_non_map/M" + numStr;
				if (19 <= num && num <= 23)
					sub_dir = "/m19_m23/full_gif_non_map/M" + numStr;
			}
			if (phase.startsWith("E")) {
				if (1 <= num && num <= 6)
					sub_dir = "/e01_e06/full_gif_non_map/E" + numStr;
				if (7 <= num && num <= 12)
					sub_dir = "/e07_e12/full_gif_non_map/E" + numStr;
				if (13 <= num && num <= 18)
					sub_dir = "/e13_e18/full_gif_non_map/E" + numStr;
				if (19 <= num && num <= 23)
					sub_dir = "/e19_r02/full_gif_non_map/E" + numStr;
			}
			if (phase.startsWith("R")) {
				if (1 <= num && num <= 2)
					sub_dir = "/e19_r02/full_gif_non_map/R" + numStr;
				if (3 <= num && num <= 9)
					sub_dir = "/r03_r09/full_gif_non_map/R" + numStr;
				if (10 <= num && num <= 15)
					sub_dir = "/r10_r15/full_gif_non_map/R" + numStr;
				if (16 <= num && num <= 21)
					sub_dir = "/r16_r21/full_gif_non_map/R" + numStr;
				// Every R number from 22 upward shares the r22_s04 directory.
				if (22 <= num)
					sub_dir = "/r22_s04/full_gif_non_map/R" + numStr;
			}
			if (phase.startsWith("S")) {
				// This chain uses else-if, and the first test also covers S00.
				if (num <= 4)
					sub_dir = "/r22_s04/full_gif_non_map/S" + numStr;
				else if (num <= 10)
					sub_dir = "/s05_s10/full_gif_non_map/S" + numStr;
				else if (num <= 16)
					sub_dir = "/s11_s16/full_gif_non_map/S" + numStr;
				else if (num <= 22)
					sub_dir = "/s17_s22/full_gif_non_map/S" + numStr;
			}
		}
		source_dir = "/mgs/moc/moc_gallery" + sub_dir + "/" + imageId + ".gif";
		return source_dir;
	}
	
	public int getMaxResolution(String filename, Instruments instrument) {
		// Instruments without a case below, VIKING and HRSC, keep 512.
		int maxPPD = 512;
		
		switch (instrument) {
			case THEMIS : 
				if (filename.startsWith("V"))
					maxPPD = 2048;
				else
					maxPPD = 512;
				break;
			case MOC :
				boolean isMocWA = false;
				try (Connection c = Database.getConnection("moc")) {
					PreparedStatement stmt = c.prepareStatement("select instrument_name from moc where id=?");
					stmt.setString(1, filename);
					ResultSet rs = stmt.executeQuery();
					// A failed lookup, no row, or a null name leaves isMocWA false, giving 8192.
					if (rs.next())
						isMocWA = rs.getString(1).equalsIgnoreCase("MOC-WA");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (isMocWA)
					maxPPD = 128;
				else
					maxPPD = 8192; 
				break;
			case CTX:
				maxPPD = 8192;
				break;
			case HIRISE:
				maxPPD = 8192;
		}
		return maxPPD;
	}

	/**
	 * A standalone check over every moc row with gif=1; slashes are stripped from each product_id
	 * before mapping. Only the first nine missing paths are printed, but all are counted.
	 */
	public static void main(String[] args) {
		System.out.println("Starting");
		long found = 0, notFound = 0;
		try {
			Connection c = Database.getConnection("moc");
			Statement stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery("select product_id from moc where gif=1");
			while (rs.next()) {
				String id = rs.getString(1);
				id = id.replaceAll("/", "");
				File f = new File(getFilePathToMOC(id));
				if (f.exists()) {
					found++;
				} else {
					notFound++;
					if (notFound < 10)
						System.out.println("Couldn't find: " + f.getAbsolutePath());
				}
			}
			System.out.println(found + " records found");
			System.out.println(notFound + " records couldn't be found");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Done");
	}
}
