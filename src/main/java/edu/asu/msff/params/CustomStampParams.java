/*
 * Describes stamps kept in the "custom_stamps" table of database 11. It builds SQL that selects a
 * user's active rows, finds a row's stored image path, and works out a pixels-per-degree
 * resolution from the row's corner coordinates and the image's pixel size. getImageFile calls
 * getMaxResolution, which calls getImageSize; each of these runs its own query by row_id. Every
 * quoted value is passed through escapeSql first. Both constructors rebuild the field list and
 * fieldMap from scratch.
 */
package edu.asu.msff.params;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Database;
import edu.asu.msff.service.ImageSizeLookup;
import edu.asu.msff.util.GDALTranslate;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;
import edu.asu.msff.util.Util;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CustomStampParams extends GenericStampParams implements StampParams
{
	
	@Override
	protected void init()
	{
		database=11;
		primaryKey="row_id";
		table1="custom_stamps";
		jmarsFields="*";		
		instrumentName="CUSTOM";
		
	}

	public CustomStampParams()
	{
		// Clearing first drops any inherited field definitions, so only these three remain; here
		// Stamp Set gets no list of choices.
		fields.clear();
		fields.add(new DataField("Basic", "Longitude (East)", "custom_stamps", "p", "longitude", true, "0", "360", null, false, false));
		fields.add(new DataField("Basic", "Latitude (North)", "custom_stamps", "p", "latitude", true, "-90", "90", null, false, false));
		fields.add(new DataField("Basic", "Stamp Set", "custom_stamps", "set", "set", false, null, null, null, false, false));
		
		for (DataField df : fields)
		{
			fieldMap.put(df.getFieldName(), df);
		}
	}
	
	public CustomStampParams(String user)
	{
		fields.clear();
		fields.add(new DataField("Basic", "Longitude (East)", "custom_stamps", "p", "longitude", true, "0", "360", null, false, false));
		fields.add(new DataField("Basic", "Latitude (North)", "custom_stamps", "p", "latitude", true, "-90", "90", null, false, false));
		
		ArrayList <String> setList = new ArrayList<String>();
		// Gathers the distinct set names from the user's active rows to offer as choices for Stamp
		// Set; with no matching rows the array is empty.
		ResultData data = Database.executeQuery(database,"select distinct(set) from custom_stamps where user_name = '"+escapeSql(user)+"' and status='A'");
		for (ResultRow row : data)
		{
			setList.add(row.getString("set"));
		}
		String sets[] = new String[setList.size()];
		setList.toArray(sets);
		fields.add(new DataField("Basic", "Stamp Set", "custom_stamps", "set", "set", false, null, null, sets, false, false));
		
		// This loop must run after every add, so that each field can be looked up by its name.
		for (DataField df : fields)
		{
			fieldMap.put(df.getFieldName(), df);
		}
	}
	
	String tableName="custom_stamps";
	 
	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	@Override
	public String getSQL(String user)
	{
		// The table name is double-quoted as an SQL identifier, and row_id is returned under the
		// alias id.
		String query ="select row_id as id, p, stamp_name, set, lon0, lat0, lon1, lat1, lon2, lat2, lon3, lat3, mod_date from \""
		+ tableName+"\" where user_name = '" + escapeSql(user) + "' and status='A' ";
		return query;
	}
	
	@Override
	public String getCountSQL(String user)
	{
		String query="select count(*) from \""+tableName+"\" where user_name ='"+escapeSql(user)+"' and status='A' ";
		return query;
	}
	
	@Override
	public String getOrderBy()
	{
		return "";
	}


	@Override
	public String getIDfilter()
	{
		return "";
	}



	/**
	 * The internal flag is ignored, and the no-arg constructor is used, so Stamp Set has no
	 * per-user choices.
	 */
	public StampParams newInstance(boolean internal)
	{
		return new CustomStampParams();
	}

	public String getPointsQuery(String filename, String imageType)
	{
		String query="select lon0, lat0,lon1, lat1, lon2, lat2, lon3, lat3 from custom_stamps where row_id='"+escapeSql(filename)+"'";
		return query;
	}
	
	@Override
	public String getImageFile(String filename, String imageType,double zoom, String startx, String starty, String width, String height, boolean internalUser)
	{
		String image_name="";
		String query="select image_location from custom_stamps where row_id='"+escapeSql(filename)+"'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		image_name=row.getString("image_location");
		
		// The scale is zoom times 100 over the pixels-per-degree, and it never goes below 1: zoom
		// 16 at 800 PPD gives 2, while zoom 4 at 800 PPD gives 0.5, which is raised to 1.
		double scale=(zoom * 100.0 / getMaxResolution(filename, imageType));
		if (scale <1) scale=1;
		File f = new File(image_name);
		File file=GDALTranslate.translatePNG(f.getAbsolutePath(), startx, starty, width, height, scale+"");
		return file.getAbsolutePath();
	}

	public Long[] getImageSize(String filename, String imageType, boolean internalUser)
	{
		String query="select image_location from custom_stamps where row_id='"+escapeSql(filename)+"'";
		System.out.println("query = " +query);
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		String image_name=row.getString("image_location");
		return ImageSizeLookup.getSizeFromFile(image_name);
	}
	
	public double getMaxResolution(String filename, String imageType)
	{
		double maxPPD = 8192;
		String query="select lon0, lat0, lon1, lat1, lon2, lat2 from custom_stamps where row_id='"+escapeSql(filename)+"'";
		ResultData data = Database.executeQuery(database, query);
		ResultRow row = data.getRow(0);
		System.out.println(query);
		// The lines direction is measured from corner 2 to corner 1, and the samples direction
		// from corner 0 to corner 1.
		Point2D linesa = new Point2D.Double(row.getDouble("lon2"), row.getDouble("lat2"));
		Point2D linesb = new Point2D.Double(row.getDouble("lon1"), row.getDouble("lat1"));
		
		Point2D samplesa = new Point2D.Double(row.getDouble("lon0"), row.getDouble("lat0"));
		Point2D samplesb = new Point2D.Double(row.getDouble("lon1"), row.getDouble("lat1"));
		
		Long[] imageSize = getImageSize(filename, imageType, true);
		// Index 0 of the size array is read as lines and index 1 as samples.
		double lines = imageSize[0];
		double samples = imageSize[1];
		
		double linesDistance = Util.distance(linesa, linesb); 
		double linesPPD = lines / linesDistance;
		
		double samplesDistance = Util.distance(samplesa, samplesb); 
		double samplesPPD = samples / samplesDistance;
		
		// minPPD so we choose the smallest resolution
		maxPPD = Math.min(linesPPD, samplesPPD);
		System.out.println("Max res: " + maxPPD);
		return maxPPD; 
	}

	@Override
	public HashMap<String, String> getProjectionParams(String imageId, String imageType)
	{
		// LinkedHashMap keeps the entries in the order they are put in.
		HashMap <String, String> params = new LinkedHashMap<String, String>();
		params.put("map_projection_type", "CYLINDRICAL");
		params.put("ignore_value", "0");
		return params;
	}

	@Override
	public HashMap<String, String> getLayerParams()
	{
		HashMap<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("TOOLTIP_COLUMN", "stamp_name");
		parameters.put("DISABLE_WEB_OPTIONS", "TRUE");
		return parameters;
	}

}
