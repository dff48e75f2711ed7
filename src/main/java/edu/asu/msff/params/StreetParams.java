/*
 * Describes a road-geometry table as a stamp layer, with no images behind it. `init()` sets the
 * database, key, geometry column and table. `getSQL` and `getCountSQL` select every column from
 * `tableName` behind a `where 1=1` prefix for filters. The image-related methods return null, 0 or
 * empty strings, and `getLayerParams` turns off render and web options and shows the name column
 * as the tooltip.
 */
package edu.asu.msff.params;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class StreetParams extends GenericStampParams implements StampParams {

	@Override
	protected void init() {
		database = 91;
		primaryKey = "name";
		polygonCol = "the_geom";
		table1 = "azhighway1";		
		jmarsFields = "*";
		instrumentName = "STREETS";
	}

	/**
	 * Used by both SQL methods; it is wrapped in double quotes there, so it is matched as a
	 * case-sensitive identifier.
	 */
	String tableName = "azhighway1";

	@Override
	public String getSQL() {
		// `gid` is returned under the alias `id` and the geometry under the alias `p`, followed by
		// all columns again through `*`.
		String query = "select gid as id, the_geom as p, * from \"" + tableName
				+ "\" where 1=1 ";
		return query;
	}

	@Override
	public String getCountSQL() {
		String query = "select count(*) from \"" + tableName
				+ "\" where 1=1 ";
		return query;
	}

	@Override
	public String getOrderBy() {
		return "";
	}

	public StampParams newInstance(boolean internalUser) {
		return new StreetParams();
	}

	public String getPointsQuery(String filename, String imageType) {
		return "";
	}

	@Override
	public String getImageFile(String filename, String imageType, double zoom, String startx, String starty, String width, String height, boolean internalUser) {
		return null;
	}

	@Override
	public Long[] getImageSize(String filename, String imageType, boolean internalUser) {

		return null;
	}

	public double getMaxResolution(String filename, String imageType) {
		return 0;
	}

	@Override
	public HashMap<String, String> getLayerParams(){
		HashMap<String, String> parameters = new LinkedHashMap<String, String>();
		// Tooltips show the `name` column, the same column `init()` sets as the primary key.
		parameters.put("TOOLTIP_COLUMN", "name");	
		parameters.put("DISABLE_RENDER_OPTIONS", "TRUE");	
		parameters.put("DISABLE_WEB_OPTIONS", "TRUE");	
		return parameters;
	}
	
}
