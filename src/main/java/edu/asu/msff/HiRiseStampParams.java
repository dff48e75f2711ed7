/*
 * Describes the searchable fields for HiRISE stamps and turns them into SQL fragments. The
 * constructor builds an ordered list of DataField entries and indexes each one by its
 * getFieldName() in fieldMap. Both collections hold the same objects, so a value that setFilter
 * stores through the map shows up in getFields and getFilterFields. getSQL gives the base join of
 * the two tables, getIDfilter appends an IN clause built from the idList field, and getOrderBy
 * supplies the sort.
 */
package edu.asu.msff;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HiRiseStampParams implements StampParams {
	/**
	 * Keeps the constructor's insertion order, which getFields and getFilterFields both return.
	 */
	Vector<DataField> fields = new Vector<DataField>();
	/**
	 * Keyed by each field's getFieldName(); it is filled only after every field has been added to
	 * the list.
	 */
	Hashtable<String, DataField> fieldMap = new Hashtable<String, DataField>();

	public HiRiseStampParams() {
		DataField idList = new DataField("Basic", "Image ID(s)",
				"hirise", "product_id", "idList", false, true);
		idList.setString(true);
		fields.add(idList);
		
		String[] phases = { "", "Aerobraking", "Primary Science Phase",
		"Transition" };
		fields.add(new DataField("Advanced", "Mission Phase", "hirise",
				"mission_phase_name", "missionPhase", false, null, null,
				phases, false, true));

		// Longitude and latitude both refer to column p of hirise_pgis_webmap, which getSQL
		// selects alongside the hirise columns.
		fields.add(new DataField("Basic", "Longitude (East)", "hirise_pgis_webmap",
				"p", "longitude", true, false));
		fields.add(new DataField("Basic", "Latitude (North)", "hirise_pgis_webmap",
				"p", "latitude", true, false));

		fields.add(new DataField("Basic", "Orbit", "hirise",
				"orbit_number", "orbit", true, true));

		fields.add(new DataField("Advanced", "Map Scale", "hirise",
				"map_scale", "mapScale", true, false));

		fields.add(new DataField("Advanced", "Lines", "hirise",
				"image_lines", "lines", true, true));

		fields.add(new DataField("Advanced", "Line Samples", "hirise",
				"line_samples", "lineSamples", true, true));
		
		fields.add(new DataField("Advanced", "Solar Longitude", "hirise",
				"solar_longitude", "solarLongitude", true, true));

		fields.add(new DataField("Advanced", "Local Time", "hirise",
				"local_time", "localTime", true, true));

		fields.add(new DataField("Advanced", "Incidence Angle", "hirise",
				"incidence_angle", "incidenceAngle", true, true));

		fields.add(new DataField("Advanced", "Emission Angle", "hirise",
				"emission_angle", "emissionAngle", true, true));

		fields.add(new DataField("Advanced", "Phase Angle", "hirise",
				"phase_angle", "phaseAngle", true, true));
		
		fields.add(new DataField("Advanced", "Slant Distance", "hirise",
				"slant_distance", "slantDistance", true, true));
		
		String[] stereoChoices = {"", "NO", "YES"};
		fields.add(new DataField("Advanced", "Stereo Flag", "hirise",
				"stereo_flag", "stereo", false, null, null,
				stereoChoices, false, true));
		
		DataField descField = new DataField("Advanced", "Rationale Description", 
				"hirise", "rationale_desc", "description", false, true);
		descField.setString(true);
		fields.add(descField);
		
		// Indexing happens after all adds, so the map and the list share the same DataField
		// instances.
		for (DataField df : fields)
			fieldMap.put(df.getFieldName(), df);
	}

	/**
	 * Null or blank values are ignored, so the field keeps any earlier value. A "min" or "max"
	 * prefix routes to the bound of the field named by the rest; "minorbit" with " 100 " calls
	 * setValue("100") on the orbit field, and "maxorbit" calls setMaxValue. A name without a known
	 * prefix is looked up as is, and unknown names are dropped.
	 */
	public void setFilter(String name, String newValue) {
		if (newValue == null || newValue.trim().length() == 0)
			return;
		name = name.trim();
		newValue = newValue.trim();
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if (name.startsWith("max")
				&& fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if (fieldMap.containsKey(name)) {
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
		for (DataField df : fields) 
			if (df.getValue() != null || (df.isRange() && df.getMaxValue() != null))
				filteredFields.add(df);
		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}

	@Override
	public String getSQL() {
		// The query ends in a WHERE clause and a trailing space, so filters starting with " AND",
		// such as getIDfilter's output, can be appended directly.
		String query = "select hirise.product_id as id, p, hirise.* from hirise_pgis_webmap, hirise " +
				"where hirise.product_id=hirise_pgis_webmap.product_id ";
		return query;
	}
	
	@Override
	public String getOrderBy() {
		String query = "ORDER BY hirise.product_id ASC";
		return query;
	} 
	
	/**
	 * An idList of "A, B" yields " AND hirise.product_id in ('A','B')". A null or blank value
	 * yields "", which adds no filter.
	 */
	public String getIDfilter() {
		DataField idList = fieldMap.get("idList");
		String vals = idList.getValue();
		if (vals == null || vals.trim().length() < 1)
			return "";
		// StringTokenizer skips empty tokens, so "A,,B" yields two IDs. Tokens are trimmed.
		StringTokenizer st = new StringTokenizer(vals, ",");
		String formattedVals = "";
		// Single quotes are doubled so an ID cannot end the SQL string literal
		if (st.hasMoreTokens())
			formattedVals = "'" + st.nextToken().trim().replace("'", "''") + "'";
		while (st.hasMoreTokens())
			formattedVals += ",'" + st.nextToken().trim().replace("'", "''") + "'";
		String query = " AND hirise.product_id in (" + formattedVals + ")";	
		return query;
	}
}
