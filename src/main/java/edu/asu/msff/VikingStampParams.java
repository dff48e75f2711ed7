/*
 * Defines the search fields for Viking orbiter image stamps and turns filter values into SQL
 * fragments. The constructor registers each field once, in order, and also indexes it by name.
 * setFilter writes request values straight into those DataField objects. getFilterFields then
 * returns the ones holding values, and getSQL, getIDfilter and getOrderBy return a fixed join, an
 * optional " AND" ID clause and an ordering.
 */
package edu.asu.msff;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class VikingStampParams implements StampParams {

	/**
	 * Holds the fields in registration order; getFields and getFilterFields keep that order.
	 */
	Vector<DataField> fields = new Vector<DataField>();
	/**
	 * Holds the same DataField objects as fields, keyed by getFieldName(), so setFilter's changes
	 * show up in both lists.
	 */
	Hashtable<String, DataField> fieldMap = new Hashtable<String, DataField>();

	public VikingStampParams() {

		// getIDfilter finds this field under "idList", so it must keep that name.
		DataField id = new DataField("Basic", "Image ID(s)", "viking", "product_id", "idList", false, true);
		id.setString(true);
		fields.add(id);

		String[] spacecraft_vals = { "", "VIKING_ORBITER_1", "VIKING_ORBITER_2" };
		fields.add(new DataField("Basic", "Spacecraft Name", "viking", "spacecraft_name", "spacecraft", false, null, null, spacecraft_vals, false, true));

		String[] mission_vals = { "", "CONTINUATION_MISSION", "EXTENDED_MISSION", "PRE_ORBITAL_SCIENCE", "PRIMARY_MISSION", "SURVEY_MISSION" };
		fields.add(new DataField("Advanced", "Mission Phase", "viking", "mission_phase_name", "missionPhase", false, null, null, mission_vals, false, true));

		String[] instrument_vals = { "", "VISUAL_IMAGING_SUBSYSTEM_CAMERA_A", "VISUAL_IMAGING_SUBSYSTEM_CAMERA_B" };
		fields.add(new DataField("Advanced", "Instrument", "viking", "instrument_name", "instrumentName", false, null, null, instrument_vals, false, true));

		String[] filter_vals = { "", "BLUE", "MINUS_BLUE", "VIOLET", "CLEAR", "GREEN", "RED" };
		fields.add(new DataField("Advanced", "Filter", "viking", "filter_name", "filter", false, null, null, filter_vals, false, true));

		// Coordinates come from the webmap table's "p" column; all other fields use the viking
		// table.
		fields.add(new DataField("Basic", "Longitude (East)", "viking_pgis_webmap", "p", "longitude", true, false));
		fields.add(new DataField("Basic", "Latitude (North)", "viking_pgis_webmap", "p", "latitude", true, false));
		fields.add(new DataField("Basic", "Orbit Number", "viking", "orbit_number", "orbit", true, false));
		fields.add(new DataField("Advanced", "Sample Resolution (km)", "viking", "sample_res_km", "sampleRes", true, false));
		fields.add(new DataField("Advanced", "Line Resolution (km)", "viking", "line_res_km", "lineRes", true, false));
		fields.add(new DataField("Advanced", "Local Solar Time", "viking", "local_solar_time", "solarTime", true, false));
		fields.add(new DataField("Advanced", "Solar Longitude", "viking", "solar_longitude", "solarLongitude", true, false));
		fields.add(new DataField("Advanced", "Phase Angle", "viking", "phase_angle", "phaseAngle", true, false));
		fields.add(new DataField("Advanced", "Incidence Angle", "viking", "incid_angle", "incidenceAngle", true, false));
		fields.add(new DataField("Advanced", "Emission Angle", "viking", "emiss_angle", "emissAngle", true, false));
		fields.add(new DataField("Advanced", "North Azimuth Angle", "viking", "north_azimuth_angle", "azimuthAngle", true, false));
		fields.add(new DataField("Advanced", "Slant Distance", "viking", "slant_distance", "slantDistance", true, false));
		DataField note = new DataField("Advanced", "Note", "viking", "note", "note", false, false);
		note.setString(true);
		fields.add(note);

		// A later field with a duplicate name would replace an earlier one here.
		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
	}

	@Override
	public void setFilter(String name, String newValue) {

		// Blank values return early, so an earlier value cannot be cleared this way.
		if (newValue == null || newValue.trim().length() == 0) {
			return;
		}

		name = name.trim();
		newValue = newValue.trim();

		// For example, "minorbit" sets the lower bound of "orbit" if "orbit" is a key. If it is
		// not, the name is tried as a whole below.
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {

			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if (name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {

			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if (fieldMap.containsKey(name)) {

			// Names that match no key are silently ignored.
			fieldMap.get(name).setValue(newValue.trim());
		}

	}

	@Override
	public DataField[] getFields() {

		DataField[] data = new DataField[fields.size()];
		return fields.toArray(data);
	}

	@Override
	public DataField[] getFilterFields() {

		Vector<DataField> filteredFields = new Vector<DataField>();
		for (DataField df : fields) {
			// Keeps fields that have a value, and range fields that have only an upper bound.
			if (df.getValue() == null && (!df.isRange() || df.getMaxValue() == null))
				continue;

			filteredFields.add(df);
		}

		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}

	@Override
	public String getSQL() {

		// Joins webmap rows to viking rows on id = image_id. The trailing space lets clauses be
		// appended directly.
		String query = "select id, p, viking.* from viking_pgis_webmap, viking where id=image_id ";

		return query;
	}

	@Override
	public String getOrderBy() {
		// Orders results by the webmap id ascending.
		String query = " ORDER BY viking_pgis_webmap.id ASC";
		return query;
	}

	@Override
	public String getIDfilter() {
		// Throws a NullPointerException if the "idList" field has been removed.
		DataField idList = fieldMap.get("idList");
		String formattedVals;
		// The ID list is comma-separated and each trimmed token becomes a quoted literal. For
		// example, "A, B" becomes 'A','B'.
		String vals = idList.getValue();
		// A missing or blank list returns an empty string, so no clause is added.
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
		// Matches the quoted IDs against viking.image_id. The leading " AND" extends the where
		// clause from getSQL.
		String query = " AND viking.image_id in (" + formattedVals + ")";
		return query;

	}
}
