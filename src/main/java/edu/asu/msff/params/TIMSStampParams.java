/*
 * Serves search and image access for TIMS stamps from the tims table, with every lookup keyed on
 * pg_key. setFilter routes incoming filter names to fields and treats min and max prefixes as
 * range bounds. getImageFile, getImageSize and getMaxResolution each query the row for the given
 * key. When a region is requested, getImageFile uses getMaxResolution to turn the requested
 * resolution into a GDAL scale. Keys pass through escapeSql before they enter query text.
 */
package edu.asu.msff.params;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Database;
import edu.asu.msff.util.GDALTranslate;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;
import edu.asu.msff.util.Util;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TIMSStampParams extends GenericStampParams implements StampParams {

	@Override
	protected void init() {
		database = 2;
		primaryKey = "pg_key";
		table1 = "tims";
		// "*" makes the stamp query return every column of the table.
		jmarsFields = "*";
		instrumentName = "TIMS";
	}

	@Override
	public void setFilter(String name, String newValue) {
		// Blank values are ignored, so an empty form entry leaves the field unchanged.
		if (newValue == null || newValue.trim().length() == 0) return;
		name = name.trim();
		newValue = newValue.trim();
		
		// A "min" or "max" prefix selects the lower or upper bound of the field named by the rest;
		// for example, "maxlines" sets the upper bound of "lines". Unmatched names fall through to
		// the later checks.
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if (name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if (name.startsWith("pointingMode")) {
			DataField df = fieldMap.get(name);
			// "ALL" leaves the pointing mode unset, so no filter is applied.
			if (!newValue.equalsIgnoreCase("ALL")) {
				df.setValue(newValue.trim());
			}
		} else if (fieldMap.containsKey(name)) {
			fieldMap.get(name).setValue(newValue.trim());
		}
	}
	
	public StampParams newInstance(boolean internal) {
		return new TIMSStampParams();
	}

	public String getPointsQuery(String filename,String imagetype) {

		// Returns the four corner points in the order lower-right, lower-left, upper-right,
		// upper-left, with each longitude flipped to 360 minus its value.
		String query = "select 360-lr_lon, lr_lat_ac, 360-ll_lon, ll_lat_ac, " +
		"360-ur_lon, ur_lat_ac, 360-ul_lon, ul_lat_ac  from tims where pg_key='"+escapeSql(filename)+"'";
		return query;
	}
	
	public Long[] getImageSize(String id, String imagetype, boolean internalUser) {
		Long size[] = new Long[2];

		String width = "";
		String height = "";
		String query = "select lines, samples from tims where pg_key='"+escapeSql(id)+"'";
		ResultData data = Database.executeQuery(database, query);
		// Only the first returned row is read.
		ResultRow row = data.getRow(0);
		System.out.println("size query="+query);
		// Column indexes start at 1, in the order of the select list.
		height = row.getString(1); // lines
		width = row.getString(2); // samples
		// The result is {lines, samples}; text that is not a whole number makes Long.valueOf throw
		// NumberFormatException.
		size[0] = Long.valueOf(height);
		size[1] = Long.valueOf(width);
		return size;

	}
	
	@Override
	public String getImageFile(String filename, String imagetype, double pixresolution, String x, String y, String width, String height, boolean internalUser) {
		String disk_path = "";
		String line = "";
		String run = "";
		String query = "select line, run, disk_path from tims where pg_key='"+escapeSql(filename)+"'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		disk_path = row.getString("disk_path");
		line = row.getString("line");
		run  = row.getString("run");
		// Cropping happens only when x, y, width and height are all non-empty; otherwise the whole
		// file path is returned.
		if ((x != null && x.length() != 0) 
				&& (y != null && y.length() != 0) 
				&& (height != null && height.length() != 0) 
				&& (width != null && width.length() != 0)) {
			// The scale is a percentage of full resolution, truncated to an int and raised to at
			// least 1; for example, 256 against a maximum of 1024 gives 25.
			int scale = (int) (pixresolution * 100.0 / getMaxResolution(filename, imagetype));
			if (scale < 1) {
				scale = 1;
			}
			String infile = disk_path;
			infile += "/l"+line+"r"+run+"_dcs531.jp2";
			System.out.println("TIMS file: "+infile);
			File f = new File(infile);
			File file = GDALTranslate.translate(f.getAbsolutePath(), x, y, width, height, ""+scale);
			return file.getAbsolutePath();
		}
		
		String loc = disk_path;
		loc += "/l"+line+"r"+run+"_dcs531.jp2";
		return loc;
	}
	
	/**
	 * The 8192 start value is always overwritten by the computed result.
	 */
	public double getMaxResolution(String filename,String imagetype) {
		double maxPPD = 8192;

		String query = "select 360-ll_lon, ll_lat, 360-lr_lon, lr_lat, " +
				"360-ur_lon, ur_lat, 360-ul_lon, ul_lat, samples from tims where pg_key='"+escapeSql(filename)+"'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		System.out.println(query);
		Point2D lowerRight = new Point2D.Double(row.getDouble(3),row.getDouble(4));
		Point2D lowerLeft = new Point2D.Double(row.getDouble(1),row.getDouble(2));
		double samples = row.getDouble("samples");
		double dist = Util.distance(lowerRight, lowerLeft);
		// Divides samples by the distance between the two lower corners; 1000 samples over 0.5
		// gives 2000. A zero distance gives infinity, which makes getImageFile's scale 0, and that
		// is clamped to 1.
		maxPPD = samples/dist;
			
		return maxPPD;
	}

	@Override
	public HashMap<String, String> getProjectionParams(String imageId, String imageType) {
		// Returns an empty, insertion-ordered map for every image.
		HashMap<String,String> params = new LinkedHashMap<String,String>();
		return params;
	}

	// Doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// For example, a'b becomes a''b. Null is passed through, and concatenating it into a query
		// yields the text "null".
		return value == null ? null : value.replace("'", "''");
	}
	
}
