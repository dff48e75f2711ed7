/*
 * Cuts a rectangular window out of a raster file by running the gdal_translate command-line tool.
 * The result goes either into a cached file in a chosen format or straight into a BufferedImage.
 * The three public translate methods differ only in the GDAL format name and file extension they
 * pass to the private worker. getImage instead has the tool write JPEG to standard output and
 * decodes that stream. The servlet handler runs one fixed cut into a temporary file and writes
 * nothing to the response.
 */
package edu.asu.msff.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class GDALTranslate
 */
public class GDALTranslate extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Path of the tool's executable; every method builds its command from it.
	 */
	private static final String binStr = "/u/webuser/Desktop/FWTools-2.0.6/bin_safe/gdal_translate";
	
     /**
     * @see HttpServlet#HttpServlet()
     */
    public GDALTranslate() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			// The input and output paths are fixed, so every request repeats the same conversion.
			Process p = Runtime.getRuntime().exec(binStr + " -srcwin 0 0 1280 1024 /afs/cell.example/webmaps/www/ctx/mrox_0039/full/P03_002179_2371_XI_57N009W.jp2 -of JPEG /tmp/bob.jpg");
			p.waitFor();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The string arguments go to the tool unchanged. startx and starty give the pixel offset,
	 * width and height give the window size, and scale is a percentage applied to both output
	 * dimensions.
	 */
	public static File translate(String inFile, String startx, String starty, String width, String height, String scale)
	{
		return translate(inFile, startx, starty, width, height, scale, "JPEG", ".jpg");
	}
	
	public static File translatePNG(String inFile, String startx, String starty, String width, String height, String scale)
	{
		return translate(inFile, startx, starty, width, height, scale, "PNG", ".png");
	}
	
	public static File translateTIFF(String inFile, String startx, String starty, String width, String height, String scale)
	{
		return translate(inFile, startx, starty, width, height, scale, "GTiff", ".tif");
	}
	
	// Cuts the region into /tmp/cache in the given GDAL output format
	private static File translate(String inFile, String startx, String starty, String width, String height, String scale, String format, String extension)
	{
		File cacheDir = new File("/tmp/cache");
		// The cache name is the input path with its slashes removed, followed by the window and
		// scale joined with colons. For example, "/d/a.jp2" at 0,0 with size 256 by 256 and scale
		// 50 gives "/tmp/cache/da.jp2:0:0:256:256:50.jpg", so identical requests map to the same
		// file.
		String outFile = "/tmp/cache/"+getStrippedFilename(inFile)+":"+startx+":"+starty+":"+width+":"+height+":"+scale+extension;
		
		File f = new File(outFile);
		
		// This string is only printed for logging. The process receives the argument array built
		// below, so a space inside a value does not split it into separate arguments.
		String execStr = binStr + " -srcwin "+startx+" "+starty+" "+width+" "+height+" -outsize "+scale+"% "+scale+"% "+inFile+" -of "+format+" "+outFile;
		System.out.println(execStr);
		try
		{
			// Slashes are removed only from the input name, so a slash in another value could
			// place the file elsewhere. The canonical parent must equal the cache directory, or
			// the tool is not run. The resulting IOException is caught below, and the path is
			// still returned.
			File parent = f.getCanonicalFile().getParentFile();
			if (parent == null || !parent.equals(cacheDir.getCanonicalFile())) {
				throw new IOException("Output file is not in the cache directory: " + outFile);
			}
			// Creates the cache directory on first use; an existing directory is left as it is.
			cacheDir.mkdirs();
			String[] cmd = { binStr, "-srcwin", startx, starty, width, height, "-outsize", scale + "%", scale + "%", inFile, "-of", format, outFile };
			Process p = Runtime.getRuntime().exec(cmd);
			// A failed cut leaves no file behind, so reading it fails rather than serving a stale one
			if (p.waitFor() != 0)
				f.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return f;
	}
	
	
	public static BufferedImage getImage(String inFile, String startx, String starty, String width, String height, String scale)
	{
		// Logging only, as in translate.
		String execStr = binStr + " -srcwin "+startx+" "+starty+" "+width+" "+height+" -outsize "+scale+"% "+scale+"% "+inFile+" -of JPEG /vsistdout/";
		System.out.println(execStr);
		
		BufferedImage bi = null;

		try
		{
			// The "/vsistdout/" target makes GDAL write the JPEG to standard output, which is read
			// below through the process's input stream.
			String[] cmd = { binStr, "-srcwin", startx, starty, width, height, "-outsize", scale + "%", scale + "%", inFile, "-of", "JPEG", "/vsistdout/" };
			Process p = Runtime.getRuntime().exec(cmd);
			// Read in image using Stream
			InputStream is = p.getInputStream();
			ImageInputStream iis = ImageIO.createImageInputStream(is);
			
		    Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		    // Takes the first reader that recognises the stream. If none does, next() throws, and
		    // the method returns null.
		    ImageReader reader = readers.next();
		    reader.setInput(iis,true);
		    bi = reader.read(0);
		    reader.dispose();
		    iis.close();
		    // Wait only after the output is read, so a full pipe cannot block the process
		    p.waitFor();
		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return bi;
	}
	
	
	/**
	 * Removes every '/' instead of keeping only the last path element, so "/a/b/c.jp2" becomes
	 * "abc.jp2" and files in different directories get different names. A null name returns null.
	 */
	protected static String getStrippedFilename(String fname) {
		String stripped = null;

		if (fname != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < fname.length(); i++) {
				char c = fname.charAt(i);
				if (c != '/') {
					buf.append(c);
				}
			}
			stripped = buf.toString();
		}

		return stripped;
	}

}
