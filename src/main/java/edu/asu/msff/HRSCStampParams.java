/*
 * Describes the searchable fields for HRSC image stamps and builds the SQL fragments for searching
 * them. Fields are kept both in display order in a list and by field name in a map. setFilter
 * fills them from request values, and getFilterFields reports the ones that were set. getSQL,
 * getIDfilter and getOrderBy give the query's base, an optional id clause and the sort order.
 */
package edu.asu.msff;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HRSCStampParams implements StampParams {

	Vector<DataField> fields = new Vector<DataField>();
	Hashtable<String, DataField> fieldMap = new Hashtable<String, DataField>();

	public HRSCStampParams() {

		DataField ids = new DataField("Basic", "Image ID(s)", "hrsc", "product_id", "idList", false, true);
		ids.setString(true);
		fields.add(ids);

		String phases[] = { "", "MC_Phase_0", "MC_Phase_1", "MC_Phase_2", "MC_Phase_3", "MC_Phase_4", "MC_Phase_5", "MC_Phase_6", "ME_Phase_0", "ME_Phase_1", "ME_Phase_2", "ME_Phase_3", "ME_Phase_4", "ME_Phase_5", "ME_Phase_6",
				"MR_Phase_0", "MR_Phase_1", "MR_Phase_2", "MR_Phase_3", "MR_Phase_4", "MR_Phase_5", "MR_Phase_6", "MR_Phase_7", "MR_Phase_8", "NULL" };

		fields.add(new DataField("Advanced", "Mission Phase", "hrsc", "mission_phase_name", "missionPhase", false, null, null, phases, false, true));

		fields.add(new DataField("Basic", "Longitude (East)", "hrsc_pgis_webmap", "p", "longitude", true, false));
		fields.add(new DataField("Basic", "Latitude (North)", "hrsc_pgis_webmap", "p", "latitude", true, false));
		fields.add(new DataField("Basic", "Orbit", "hrsc", "orbit_number", "orbit", true, true));

		fields.add(new DataField("Advanced", "Maximum Resolution", "hrsc", "maximum_resolution", "maxResolution", true, true));
		fields.add(new DataField("Advanced", "Map Scale", "hrsc", "map_scale", "mapScale", true, true));

		fields.add(new DataField("Advanced", "Lines", "hrsc", "image_lines", "lines", true, true));
		fields.add(new DataField("Advanced", "Line Samples", "hrsc", "line_samples", "lineSamples", true, true));


		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
	}

	/**
	 * For example, "minlines" bounds Lines from below and "maxlines" from above, while
	 * "missionPhase" sets that field's single value. A blank value returns before the name is
	 * examined, and names that match no field are dropped.
	 */
	public void setFilter(String name, String newValue) {

		if (newValue == null || newValue.trim().length() == 0)
			return;

		// "min"/"max" prefixes set the lower/upper bound of a field
		name = name.trim();
		newValue = newValue.trim();
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if (name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if (fieldMap.containsKey(name)) {
			fieldMap.get(name).setValue(newValue.trim());
		}
	}

	public DataField[] getFields() {
		DataField[] data = new DataField[fields.size()];
		return fields.toArray(data);
	}

	public DataField[] getFilterFields() {
		Vector<DataField> filteredFields = new Vector<DataField>();
		for (DataField df : fields) {
			// A field is reported if it has a value, or, for a range field, if only its upper
			// bound was set.
			if (df.getValue() != null || (df.isRange() && df.getMaxValue() != null)) {
				filteredFields.add(df);
			}
		}
		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}

	public String getSQL() {
		// Unlike the CTX base query, this one already limits products to ids ending in "_ND3". In
		// SQL LIKE, that underscore matches any single character.
		String query = "select hrsc.product_id as id, p, hrsc.* from " +
				"hrsc_pgis_webmap, hrsc where hrsc.product_id=hrsc_pgis_webmap.product_id " +
				"and hrsc.product_id like '%_ND3'" ;		
		return query;
	}

	public String getOrderBy() {
		String query = "ORDER BY hrsc.product_id ASC";
		return query;
	}

	/**
	 * Yields an empty string when no ids were given. Otherwise, for example, "H1, H2" becomes "
	 * AND hrsc.product_id in ('H1','H2')". Empty tokens between commas are skipped.
	 */
	public String getIDfilter() {
		DataField idList = fieldMap.get("idList");
		String vals = idList.getValue();

		if (vals == null || vals.trim().length() < 1)
			return "";

		// Single quotes are doubled so the IDs stay SQL string literals
		StringTokenizer st = new StringTokenizer(vals, ",");
		String formattedVals = "";
		if (st.hasMoreTokens()) {
			formattedVals = "'" + st.nextToken().trim().replace("'", "''") + "'";
		}
		while (st.hasMoreTokens()) {
			formattedVals = formattedVals + ",'" + st.nextToken().trim().replace("'", "''") + "'";
		}

		String query = " AND hrsc.product_id in (" + formattedVals + ")";
		
		return query;
	}

}
