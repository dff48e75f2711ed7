/*
 * Describes the SHARAD radar data set for the stamp search service. `init()` supplies the database
 * number, table, key, polygon column and the list of columns sent to the client, while the
 * constructor builds the search fields and indexes them by name. `getSQL` and `getCountSQL` return
 * `where 1=1` prefixes that filter conditions are appended to. The image methods work together:
 * `getImageFile` maps a product id to a file under `IMAGE_PATH_PREFIX` and has GDAL cut out a
 * scaled tile. The lookup methods quote their id with `escapeSqlLiteral` before querying the same
 * `sharad` table.
 */
package edu.asu.msff.params;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Database;
import edu.asu.msff.util.GDALTranslate;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SharadParams extends GenericStampParams implements StampParams {

	/**
	 * Root directory for every image path `getImageFile` builds; the built path must still lie
	 * inside it after normalization, or the request is rejected.
	 */
	public static final String IMAGE_PATH_PREFIX = "/mars/images/sharad/";

	@Override
	protected void init() {
		database = 1;
		instrumentName = "SHARAD";
		primaryKey = "product_id";
		polygonCol = "ls_10";
		table1 = "sharad";
		jmarsFields = "product_id, start_sub_spacecraft_latitude,start_sub_spacecraft_longitude,stop_sub_spacecraft_latitude,stop_sub_spacecraft_longitude,orbit_number, product_creation_time,start_time,stop_time,image_lines,image_samples,min_lat,max_lat,min_lon,max_lon,mars_radius_min,mars_radius_max,sc_radius_min,sc_radius_max,radial_vel_min,radial_vel_max,tangent_vel_min,tangent_vel_max,solar_zenith_ang_min,solar_zenith_ang_max,signal_phase_distortion_min,signal_phase_distortion_max, geom_label_url, rgram_label_url";
	}

	public SharadParams() {
		fields.add(new DataField("Basic","Orbit", "sharad", "orbit_number", "orbit", true, "1689", "31965", null,false, false));
		DataField startTime = new DataField("Basic","Start Time", "sharad", "start_time", "startTime", true, "", "", null, false, true);
		startTime.setDateType(true);
		fields.add(startTime);
		DataField stopTime = new DataField("Basic","Stop Time", "sharad", "stop_time", "stopTime", true, "", "", null, false, true);
		stopTime.setDateType(true);
		fields.add(stopTime);
		fields.add(new DataField("Basic", "Min Latitude", "sharad", "min_lat", "minLat", true, "-90", "90", null,false, true));
		fields.add(new DataField("Basic", "Max Latitude", "sharad", "max_lat", "maxLat", true, "-90", "90", null,false, true));
		fields.add(new DataField("Basic", "Min Longitude", "sharad", "min_lon", "minLon", true, "0", "360", null, false, true));
		fields.add(new DataField("Basic", "Max Longitude", "sharad", "max_lon", "maxLon", true, "0", "360", null, false, true));
		
		fields.add(new DataField("Advanced", "Start Sub Spacecraft Lat", "sharad", "start_sub_spacecraft_latitude", "startsublat", true, "-90", "90", null, false, true));
		fields.add(new DataField("Advanced", "Start Sub Spacecraft Lon", "sharad", "start_sub_spacecraft_longitude", "startsublon", true, "0", "360", null, false, true));
		fields.add(new DataField("Advanced", "Stop Sub Spacecraft Lat", "sharad", "stop_sub_spacecraft_latitude", "stopsublat", true, "-90", "90", null, false, true));
		fields.add(new DataField("Advanced", "Stop Sub Spacecraft Lon", "sharad", "stop_sub_spacecraft_longitude", "stopsublon", true, "0", "360", null, false, true));		
		fields.add(new DataField("Advanced", "Mars Radius Min", "sharad", "mars_radius_min", "marsRadiusMin", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Mars Radius Max", "sharad", "mars_radius_max", "marsRadiusMax", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Spacecraft Radius Min", "sharad", "sc_radius_min", "scRadiusMin", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Spacecraft Radius Max", "sharad", "sc_radius_max", "scRadiusMax", true, "", "", null, false, true));	
		fields.add(new DataField("Advanced", "Solar Zenith Angle Min", "sharad", "solar_zenith_ang_min", "solarZenithAngMin", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Solar Zenith Angle Max", "sharad", "solar_zenith_ang_max", "solarZenithAngMax", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Signal Phase Distortion Min", "sharad", "signal_phase_distortion_min", "signalPhaseDistortionMin", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Signal Phase Distortion Max", "sharad", "signal_phase_distortion_max", "signalPhaseDistortionMax", true, "", "", null, false, true));
		// Each field is keyed by `getFieldName()`, so two fields with the same name would leave
		// only the later one in `fieldMap`, while both stay in `fields`.
		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
	}

	@Override
	public String[] getBrowseURLs(String filename){
		String[] httpPath = new String[1];
		// A single browse URL: the configured `planetViewURL` base, then `sharad/`, then the name
		// as given.
		httpPath[0] = this.planetViewURL + "sharad/" + filename;
		return httpPath; 
	}

	@Override
	public String getSQL() {
		// The `1=1` condition is always true, so any filter clause can be appended as `and ...`
		// without checking whether it is the first condition.
		String query = "select product_id as id, ls_10, "
				+ jmarsFields + " from sharad where 1=1 ";
		return query;
	}

	@Override
	public String getCountSQL() {
		String query = "select count(product_id) from sharad"
				+ " where 1=1 ";
		return query;
	}

	@Override
	public String getOrderBy() {
		String query = "ORDER BY product_id ASC";
		return query;
	}
	
	@Override
	public String getRandomId() {
		return "INVALID";
	}

	@Override
	public StampParams newInstance(boolean internalUser) {
		return new SharadParams();
	}

	public String getPointsQuery(String filename, String imageType) {
		String query = "select ls from sharad where product_id"
				+ " = '" + escapeSqlLiteral(filename) + "'";
		return query;
	}

	@Override
	public String getImageFile(String filename, String imageType, double zoom, String startx, String starty, String width, String height, boolean internalUser) {
		// The zoom is scaled against the fixed 3600 from `getMaxResolution`: zoom 72 gives
		// 72*100/3600 = 2. Zoom 18 gives 0.5, which is raised to 1, so the scale passed to GDAL is
		// never below 1.
		double scale = zoom * 100 / this.getMaxResolution(filename, imageType);
		if (scale < 1)
			scale = 1;
		String id = filename.toLowerCase();
		// Characters 2 to 5 of the lowercased id pick the subdirectory. For example,
		// "s_00123401_rgram" gives "0012" and the directory `s_0012xx`. An id shorter than 6
		// characters throws `StringIndexOutOfBoundsException` here.
		String pref = id.substring(2,6);
		String infile = IMAGE_PATH_PREFIX;
		// The type is matched ignoring case: `SHARAD_NUM` reads the `.ptif` from `stage`, and
		// `SHARAD` or any other type falls back to the browse `_thm.jpg`.
		if (imageType.equalsIgnoreCase("SHARAD")) {			
			infile = infile + "s_" + pref +"xx/browse/"+ id +"_thm.jpg";		
		}
		else if(imageType.equalsIgnoreCase("SHARAD_NUM")){
			infile = infile + "s_" + pref +"xx/stage/"+ id +".ptif";
		}
		else
			infile = infile + "s_" + pref +"xx/browse/"+ id +"_thm.jpg";			

		File f = new File(infile); 
		// Both sides are made absolute and normalized, so an id containing `..` that climbs out of
		// `IMAGE_PATH_PREFIX` fails this check before any file is opened.
		if (!f.toPath().toAbsolutePath().normalize().startsWith(new File(IMAGE_PATH_PREFIX).toPath().toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Invalid image id: " + filename);
		}
		File file = null;
		// The scale is passed as text by string concatenation, so 2.0 becomes "2.0".
		file = GDALTranslate.translateTIFF(f.getAbsolutePath(), startx, starty, width,  height,  scale+"");
		return file.getAbsolutePath();
	}

	@Override
	public String getLocalImageFile(String filename, String imageType) {    
		// Reads the stored browse file path from the first row of the result and returns it as an
		// absolute path.
		String query = "select browse_jpeg from sharad where "
				+ "product_id='" + escapeSqlLiteral(filename) + "'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		String infile = row.getString(1);
		File f = new File(infile);
		System.out.println("path = " + f.getAbsolutePath());
		return f.getAbsolutePath();
	}

	public Long[] getImageSize(String id, String imageType, boolean internalUser) {
		String query = "select image_lines, image_samples from sharad where product_id='" + escapeSqlLiteral(id) + "'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		Long[] size = new Long[2];
		// `Long.valueOf` throws `NumberFormatException` if the stored value is null or not a whole
		// number.
		size[0] = Long.valueOf(row.getString("image_lines"));
		size[1] = Long.valueOf(row.getString("image_samples"));
		return size;
	}

	@Override
	public List<String> getImageTypes(String imageId, String version) {
		ArrayList<String> types = new ArrayList<String>();
		types.add("SHARAD");
		return types;
	}

	public double getMaxResolution(String filename, String imageType) {
		return 3600;
	}
	
	@Override
	public HashMap<String, String> getLayerParams(){
		// A `LinkedHashMap` keeps the two flags in insertion order while still satisfying the
		// `HashMap` return type.
		HashMap<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("DISABLE_RENDER_OPTIONS", "TRUE");	
		parameters.put("LINE_SHAPES", "TRUE");	
		return parameters;
	}

	// doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through, so a caller that concatenates it into a query gets the
		// literal text `'null'`.
		return value == null ? null : value.replace("'", "''");
	}
}
