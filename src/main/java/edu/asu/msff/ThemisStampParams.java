/*
 * Defines the search fields for THEMIS image stamps and turns filter values into pieces of an SQL
 * query. The constructor picks the details table from the internal flag, then registers every
 * field in a fixed order. setFilter writes request values into those same DataField objects, and
 * getFilterFields returns the ones that now hold a value. getSQL, getIDfilter and getOrderBy each
 * return a separate SQL fragment that references the chosen details table. getIDfilter returns
 * either nothing or a clause starting with " AND", so it only fits after a where clause such as
 * the one getSQL ends with.
 */
package edu.asu.msff;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ThemisStampParams implements StampParams {

	/**
	 * Holds the fields in registration order, which is the order getFields and getFilterFields
	 * return them in.
	 */
	Vector<DataField> fields = new Vector<DataField>();
	/**
	 * Keys each field by getFieldName() and holds the same objects as fields, so values set
	 * through setFilter show up in both getFields and getFilterFields.
	 */
	Hashtable<String, DataField> fieldMap = new Hashtable<String, DataField>();
	/**
	 * Either "themis_details" or "themis_details_public"; every details column, the select list,
	 * the join, the ordering and the ID clause use it.
	 */
	String themis_details;
	boolean internal = false;

	
	/**
	 * The details table's wildcard column list, for example "themis_details_public.*" for a public
	 * user.
	 */
	String columns;
	
	public ThemisStampParams(boolean internalUser) {
		
		internal = internalUser;

		// set the "themis_details" table depending
		// on whether this is internal or public

		if (internal)
			themis_details = "themis_details";
		else
			themis_details = "themis_details_public";
		
		// Set before any field is built, because the fields and columns both depend on the table
		// name chosen above.
		columns = themis_details + ".*";
	
		// getIDfilter looks this field up under "idList", so it must stay registered under that
		// name.
		DataField id = new DataField("Basic", "Image ID(s)", themis_details, "file_id", "idList", false, true);
		id.setString(true);
		fields.add(id);

		String[] imageType_vals = { "", "VIS", "IR" };
		// The choices offered are "VIS" and "IR", but setFilter stores "f" or "t" for the ir_image
		// column instead.
		fields.add(new DataField("Basic", "Image Type", themis_details, "ir_image", "imageType", false, null, null, imageType_vals, false, false));
		// Longitude and latitude both come from the webmap table's "p" column rather than from the
		// details table.
		fields.add(new DataField("Basic", "Longitude (East)", "themis_pgis_webmap", "p", "longitude", true, false));
		fields.add(new DataField("Basic", "Latitude (North)", "themis_pgis_webmap", "p", "latitude", true, false));
		fields.add(new DataField("Basic", "Orbit", themis_details, "orbit_number", "orbit", true, true));
		DataField localTime = new DataField("Basic", "Local time (24.0 hr)", themis_details, "local_solar_time", "localTime", true, true);
		localTime.setSimplifiedExpertRange(true);
		fields.add(localTime);
		DataField incidenceAngle = new DataField("Basic", "Incidence Angle", themis_details, "incidence_angle", "incidenceAngle", true, true);
		incidenceAngle.setSimplifiedExpertRange(true);
		fields.add(incidenceAngle);
		fields.add(new DataField("Basic", "Solar Longitude", themis_details, "solar_longitude", "solarLongitude", true, true));
		fields.add(new DataField("Basic", "Mars Year", themis_details, "mars_year", "marsYear", true, true));
		String[] stage_vals = { "", "RDR", "GEO", "DCS" };
		// Choosing "GEO" here does not store "GEO"; setFilter replaces it with a compound pattern
		// string.
		DataField stage = new DataField("Observation", "Processing Stage", themis_details, "stage", "stage", false, null, null, stage_vals, false, true);
		stage.setString(true);
		fields.add(stage);
		fields.add(new DataField("Observation", "Resolution (km)", themis_details, "line_res_km", "resolution", true, true));
		fields.add(new DataField("Observation", "Duration (sec)", themis_details, "image_duration", "duration", true, true));
		String[] band_vals = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
		fields.add(new DataField("Observation", "Bands", themis_details, "band_", "bands", false, null, null, band_vals, true, true));
		fields.add(new DataField("Observation", "Summing", themis_details, "spatial_summing", "summing", true, true));
		DataField desc = new DataField("Observation", "Description", themis_details, "description", "description", false, true);
		desc.setString(true);
		fields.add(desc);
		DataField elevation = new DataField("IR Derived Science", "MOLA Elevation (km)", themis_details, "mola", "molaElevation", true, true);
		elevation.setSimplifiedExpertRange(true);
		fields.add(elevation);
		DataField surfTemp = new DataField("IR Derived Science", "Surface Temperature (K)", themis_details, "surf_temp", "surfaceTemp", true, true);
		surfTemp.setSimplifiedExpertRange(true);
		fields.add(surfTemp);
		DataField iceOpacity = new DataField("IR Derived Science", "Water Ice Opacity", themis_details, "tau_ice", "iceOpacity", true, true);
		iceOpacity.setSimplifiedExpertRange(true);
		fields.add(iceOpacity);
		DataField dustOpacity = new DataField("IR Derived Science", "Dust Opacity", themis_details, "tau_dust", "dustOpacity", true, true);
		dustOpacity.setSimplifiedExpertRange(true);
		fields.add(dustOpacity);
		fields.add(new DataField("IR Derived Science", "Maximum Thermal Inertia", themis_details, "ti_max", "thermalInertiaMax", true, true));
		fields.add(new DataField("IR Derived Science", "Minimum Thermal Inertia", themis_details, "ti_min", "thermalInertiaMin", true, true));
		fields.add(new DataField("Quality", "Percent Missing", themis_details, "perc_missing", "percentMissing", true, true));
		String[] quality_rating_vals = { "", "1", "2", "3", "4", "5", "6", "7" };
		fields.add(new DataField("Quality", "Image Rating", themis_details, "image_rating", "imageRating", true, null, null, quality_rating_vals, false, true));
		String[] ir_calibrated_vals = { "", "t" };
		fields.add(new DataField("Quality", "IR Calibration Flag", themis_details, "calibration", "calibration", false, null, null, ir_calibrated_vals, false, true));
		
		String[] release_id_vals = { "", "0001", "0002", "0003",
																		"0004", "0005", "0006", 
																		"0007", "0008", "0009", 
																		"0010", "0011", "0012",
																		"0013", "0014", "0015", 
																		"0016", "0017", "0018",
																		"0019", "0020", "0021",
																		"0022"};

		fields.add(new DataField("Publication", "Release ID", themis_details, "release_id", "release", false, null, null, release_id_vals, false, true));
		fields.add(new DataField("Publication", "Modification date", themis_details, "product_creation_time", "creation_time", true, true));

		// If two fields shared a name, the one registered later would replace the earlier one in
		// the map.
		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
	}

	@Override
	public void setFilter(String name, String newValue) {

		// Blank values return early, so a blank value never clears a value set earlier.
		if (newValue == null || newValue.trim().length() == 0) {
			return;
		}

		name = name.trim();
		newValue = newValue.trim();
		DataField df = null;

		// A prefix only counts if the rest of the name is a key. For example, "maxorbit" becomes
		// "orbit" and sets that field's upper bound. Otherwise the name falls through to the
		// checks below.
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {

			df = fieldMap.get(name.substring(3));
			df.setValue(newValue.trim());
		} else if (name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {

			df = fieldMap.get(name.substring(3));
			df.setMaxValue(newValue.trim());
		} else if (name.startsWith("imageType")) {

			// "VIS" in any case sets "f", and any value containing uppercase "IR" sets "t". Any
			// other value leaves the field unchanged.
			df = fieldMap.get(name);
			if (newValue.equalsIgnoreCase("VIS")) {
				df.setValue("f");
			} else if(newValue.contains("IR")) {
				df.setValue("t");
			}
		} else if (name.startsWith("stage")) {
			
			// Only RDR, GEO and DCS, in any case, change the field; GEO is stored as the pattern
			// string instead of the word itself.
			df = fieldMap.get(name);
			if (newValue.equalsIgnoreCase("RDR")) {
				df.setValue("RDR");
			} else if (newValue.equalsIgnoreCase("GEO")) {
				df.setValue("LOC%|%SMP%|%SNU%|%POL");
			} else if (newValue.equalsIgnoreCase("DCS")) {
				df.setValue("DCS");
			}
			
		} else if (fieldMap.containsKey(name)) {

			// Any other name that is a key sets that field's value directly; unknown names are
			// ignored.
			df = fieldMap.get(name);
			df.setValue(newValue.trim());
		}

	}

	@Override
	public DataField[] getFields() {

		// The array has exactly the right size, so toArray fills it and returns it.
		DataField[] data = new DataField[fields.size()];
		return fields.toArray(data);
	}

	@Override
	public DataField[] getFilterFields() {

		Vector<DataField> filteredFields = new Vector<DataField>();
		for (DataField df : fields) {
			// A field is kept if it has a value, or if it is a range with an upper bound. For
			// example, a range field with only a max set is kept, while a non-range field without
			// a value is skipped.
			if (df.getValue() == null && (!df.isRange() || df.getMaxValue() == null))
				continue;

			filteredFields.add(df);
		}

		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}

	@Override
	public String getSQL() {
		// Prints to standard output each time a query is built.
		System.out.println("Generating SQL for " + (internal ? "INTERNAL" : "EXTERNAL") + " user." );
		// Joins the two tables on file_id = id. The trailing space lets appended clauses follow
		// directly.
		String query = "select id, p, " + columns + " from themis_pgis_webmap, " + themis_details + " where " 
				+ themis_details + ".file_id = themis_pgis_webmap.id ";

		return query;
	}

	@Override
	public String getOrderBy() {
		
		// Starts with a space so it can be appended directly to the end of the query.
		String query = " ORDER BY " + themis_details + ".start_time_et ASC";
		return query;
	}

	@Override
	public String getIDfilter() {
		// Throws a NullPointerException if no field is registered as "idList".
		DataField idList = fieldMap.get("idList");
		String formattedVals;
		// The ID list is comma-separated and each token becomes a quoted literal. For example,
		// "I01,I02" becomes 'I01','I02'. Tokens are trimmed, and empty tokens between commas are
		// skipped.
		String vals = idList.getValue();
		// A missing or blank list returns an empty string, so no ID clause is added.
		if (vals == null || vals.trim().length() < 1) {
			return "";
		} else {
			StringTokenizer st = new StringTokenizer(vals, ",");
			formattedVals = "";
			// quotes inside an ID are doubled so it stays a single SQL literal
			if (st.hasMoreTokens()) {
				formattedVals = "'" + st.nextToken().trim().replace("'", "''") + "'";
			}
			while (st.hasMoreTokens()) {
				formattedVals += ",'" + st.nextToken().trim().replace("'", "''") + "'";
			}
		}
		
		// Starts with " AND" so it extends the where clause from getSQL.
		String query = " AND " + themis_details + ".file_id in (" + formattedVals + ")";
		
		return query;
	}

}
