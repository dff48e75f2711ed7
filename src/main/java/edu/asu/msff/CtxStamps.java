/*
 * Describes the searchable fields for CTX image stamps and turns the user's choices into SQL
 * fragments. The constructor registers each DataField twice: in display order in a list, and in a
 * map keyed by field name. setFilter stores request values through the map, and getFilterFields
 * returns only the fields that received a value. getSQL, getIDfilter and getOrderBy supply the
 * base join, an optional id clause and the sort order for building a query.
 */
package edu.asu.msff;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CtxStamps implements StampParams {
	
	/**
	 * Keeps insertion order, which is the order getFields and getFilterFields return.
	 */
	Vector<DataField> fields = new Vector<DataField>();
	/**
	 * Keyed by each field's getFieldName(). If two fields shared a name, only the later one would
	 * remain here.
	 */
	Hashtable<String,DataField> fieldMap = new Hashtable<String,DataField>();
	
	public CtxStamps() {

		
		DataField ids = new DataField("Basic", "Image ID(s)", "ctx", "product_id", "idList", false, true);
		ids.setString(true);
		fields.add(ids);
		
		String phases[] = {"","POSTMOI","PSP","TRANSITION"};
		
		fields.add(new DataField("Advanced", "Mission Phase", "ctx", "mission_phase_name", "missionPhase",
				false, null, null, phases, false, true));
		
		fields.add(new DataField("Basic", "Longitude (East)", "ctx_pgis_webmap", "p", "longitude", true, false));
		fields.add(new DataField("Basic", "Latitude (North)", "ctx_pgis_webmap", "p", "latitude", true, false));
		fields.add(new DataField("Basic", "Orbit", "ctx", "orbit_number", "orbit", true, true));
		
		fields.add(new DataField("Advanced", "Spatial Summing", "ctx", "spatial_summing", "spatialSumming", true, false));
		fields.add(new DataField("Advanced", "Scaled Pixel Width", "ctx", "scaled_pixel_width", "pixelWidth", true, true));
		
		fields.add(new DataField("Advanced", "Lines", "ctx", "lines", "lines", true, true));
		fields.add(new DataField("Advanced", "Line Samples", "ctx", "line_samples", "lineSamples", true, true));
		
		fields.add(new DataField("Advanced", "Solar Longitude", "ctx", "solar_longitude", "solarLongitude", true, true));
		fields.add(new DataField("Advanced", "Local Time", "ctx", "local_time", "localTime", true, true));
		fields.add(new DataField("Advanced", "Incidence Angle", "ctx", "incidence_angle", "incidenceAngle", true, true));
		fields.add(new DataField("Advanced", "Emission Angle", "ctx", "emission_angle", "emissionAngle", true, true));
		fields.add(new DataField("Advanced", "Phase Angle", "ctx", "phase_angle", "phaseAngle", true, true));
		fields.add(new DataField("Advanced", "Slant Distance", "ctx", "slant_distance", "slantDistance", true, true));
		
		DataField desc = new DataField("Advanced", "Rationale Description", "ctx", "rationale_desc", "description", false, true);
		desc.setString(true);
		fields.add(desc);
	
		for(DataField df : fields) {
			fieldMap.put(df.getFieldName(),df);
		}
	}

	/**
	 * A name such as "minorbit" sets the lower bound of the "orbit" field, and "maxorbit" sets its
	 * upper bound. Any other name must match a field name exactly. Unknown names and blank values
	 * are ignored.
	 */
	public void setFilter(String name, String newValue) 
	{
		
		if(newValue == null || newValue.trim().length() == 0) return;
		
		// "min"/"max" prefixes set the lower/upper bound of a field
		name = name.trim();
		newValue = newValue.trim();
		if(name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if(name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if(fieldMap.containsKey(name)) {
			fieldMap.get(name).setValue(newValue.trim());
		}
	}
	
	public DataField[] getFields() {
		DataField[] data = new DataField[fields.size()];
		return fields.toArray(data);
	}
	
	public DataField[] getFilterFields() {
		Vector<DataField> filteredFields = new Vector<DataField>();
		for(DataField df : fields) {
			// A range field still counts when only its upper bound was set, so a request with
			// "maxorbit" alone includes Orbit.
			if(df.getValue() != null || (df.isRange() && df.getMaxValue() != null)) {
				filteredFields.add(df);
			}
		}
		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}
	
	public String getSQL() {
		// The string ends with a space so further clauses can be appended directly.
		String query = "select ctx.product_id as id, p, ctx.* from ctx_pgis_webmap, ctx " +
				"where ctx.product_id=ctx_pgis_webmap.product_id ";
		return query;
	}
	
	public String getOrderBy() {
		String query = "ORDER BY ctx.product_id ASC";
		return query;
	}
	
	/**
	 * Returns an empty string when no ids were given, so callers can always append the result.
	 * Otherwise the value is split on commas and each token is trimmed; StringTokenizer skips
	 * empty tokens. For example, "A1,, B2" becomes " AND ctx.product_id in ('A1','B2')".
	 */
	public String getIDfilter() {
		DataField idList = fieldMap.get("idList");
		String vals = idList.getValue();

		if(vals == null || vals.trim().length() < 1) return "";

	
		// Single quotes are doubled so the IDs stay SQL string literals
		StringTokenizer st = new StringTokenizer(vals, ",");
		String formattedVals = "";
		if(st.hasMoreTokens()) {
			formattedVals = "'" + st.nextToken().trim().replace("'", "''") + "'";
		}
		while(st.hasMoreTokens()) {
			formattedVals = formattedVals + ",'" + st.nextToken().trim().replace("'", "''")+"'";
		}
		
		String query = " AND ctx.product_id in (" + formattedVals + ")";
		return query;
	}

}
