/*
 * Configures stamp searches over the TES table. init sets the database, key, footprint column,
 * table and the long column list that every query selects. The constructor builds the search
 * fields: a few by hand with explicit ranges, the rest through mkFields. It then indexes all of
 * them by name in fieldMap. mkFields takes labels and help text either from its arguments or from
 * the field_desc rows that the static block reads once when the class loads. getCountSQL and
 * getSQL join up to three tables on the primary key and append whereClause as it stands. The image
 * methods return empty, null or zero values, and getLayerParams marks the layer as spectral data.
 */
package edu.asu.msff.params;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Database;
import edu.asu.msff.util.ResultData;
import edu.asu.msff.util.ResultRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class TESStampParams extends GenericStampParams implements StampParams {

	/**
	 * These values feed getSQL and getCountSQL. table1 is also read by the constructor and by
	 * mkFields, so it must be set before any field is built.
	 */
	@Override
	protected void init() {
		database = 15;
		instrumentName = "TES";
		primaryKey = "key";
		polygonCol = "fp";
		table1 = "tes_4_jmars";
		srid = "4326";
		// Comma-separated column list pasted into getSQL after the key columns. It must not start
		// or end with a comma, because getSQL adds its own separator in front of it.
		jmarsFields = "obs_sclk, orbit_number, orbit_counter_keeper, "
		+ "instrument_time_count, mirror_pointing_angle, imc_count, observation_type,"
		+ "scan_length, data_packet_type, schedule_type, spectrometer_gain, "
		+ "visual_bolometer_gain, preprocessor_detector_number,"
		+ "detector_mask, observation_classification, mission_phase, intended_target, "
		+ "tes_sequence, neon_lamp_status, timing_accuracy,"
		+ "classification_value, quality, hga_motion, solar_panel_motion, "
		+ "algor_patch, imc_patch, momentum_desaturation, equalization_table, "
		+ "primary_diagnostic_temperatures, fft_start_index, is_aerobrake, "
		+ "surface_pressure, nadir_temperature_profile,"
		+ "co2_continuum_temp, spectral_surface_temperature, temperature_profile_residual, "
		+ "nadir_opacity, nadir_opacity_residual,"
		+ "co2_downwelling_flux, total_downwelling_flux, temperature_profile_rating, "
		+ "atmospheric_opacity_rating, atmospheric_calibration_id,"
		+ "temporal_integration_scan_number, raw_visual_bolometer, detector, raw_thermal_bolometer, "
		+ "calibrated_visual_bolometer,"
		+ "lambert_albedo, bolometric_thermal_inertia, bolometric_brightness_temp, "
		+ "visual_bol_calibration_id, thermal_bol_calibration_id,"
		+ "bolometric_inertia_rating, bolometer_lamp_anomaly, longitude, longitude_00, latitude, "
		+ "phase, emission, incidence, planetary_phase,"
		+ "heliocentric_lon, sub_sc_lon, sub_sc_lon_00, sub_sc_lat, sub_solar_lon, "
		+ "sub_solar_lon_00, sub_solar_lat, target_distance,"
		+ "height, altitude, local_time, solar_distance, angular_semidiameter, version_id, "
		+ "spectral_mask, compression_mode, detector_temperature,"
		+ "target_temperature, spectral_thermal_inertia, radiance_calibration_id, "
		+ "major_phase_inversion, algor_risk, calibration_failure,"
		+ "calibration_quality, spectrometer_noise, spectral_inertia_rating, "
		+ "detector_mask_problem, raw_radiance, calibrated_radiance,emissivity ";
	}

	/**
	 * Builds one field in the "Auto" group with no bounds and no choice list. oldName goes where
	 * the hand-built fields below put their label. newName fills both the slots they use for the
	 * column and the short key. The field is appended to the given vector, so call order sets its
	 * position in fields.
	 */
	private void mkFields(Vector<DataField> fields, String newName, 
			String oldName, String desc, String detailedDesc) {
		DataField df = new DataField("Auto", oldName, table1, newName, newName, 
				true, null, null, null, false, true);
		df.setFieldTip(desc);
		df.setFieldDesc(detailedDesc);
		fields.add(df);
	}

	/**
	 * Shorthand for callers that have a short tip but no longer description; the detailed text is
	 * left empty.
	 */
	private void mkFields(Vector<DataField> fields, String newName, 
			String oldName, String desc) {
		mkFields(fields, newName, oldName, desc, "");
	}
	
	// Descriptions come from the field_desc table loaded in the static block
	private void mkFields(Vector<DataField> fields, String newName, 
			String oldName) {
		// Both texts stay empty strings when no field_desc row matches or the static load failed,
		// so the field is still added, just without help text.
		String desc = "";
		String detailedDesc = "";
		// Linear, case-insensitive scan where the first match wins; for example, oldName "cmode"
		// matches a row whose field_name is "cmode" or "CMODE".
		for (FieldDesc fd : fieldDescs) {
			if (fd.name.equalsIgnoreCase(oldName)) {
				desc = fd.fieldTip;
				detailedDesc = fd.desc;
				break;
			}
		}
		mkFields(fields, newName, oldName, desc, detailedDesc);
	}
	
	/**
	 * Hand-built fields come first, with bounds given as strings. table1 must already hold the
	 * table name here because every DataField records it.
	 */
	public TESStampParams() {
		fields.add(new DataField("Basic", "ock", table1,
				"orbit_counter_keeper", "ock", true, "0", "99999999", null, false, true));
		fields.add(new DataField("Basic", "ick", table1,
				"instrument_time_count", "ick", true, "0", "9999", null, false, true));
		fields.add(new DataField("Basic", "det", table1,
				"detector", "det", true, "0", "6", null, false, true));
		fields.add(new DataField("Basic", "Orbit Number", table1,
				"orbit_number", "orbitNumber", true, "", "", null, false, true));
		DataField pa = new DataField("Basic", "Pointing Angle", table1,
				"mirror_pointing_angle", "mirrorAngle", true, "-360", "360", null, false, true);
		// The tip is wrapped in html and pre tags so the text keeps its own line layout.
		pa.setFieldTip("<html><pre>"+
				"Scan mirror pointing angle, degrees from nadir." +
				"</pre></html>");
		fields.add(pa);
		// Null bounds plus an options array make this a choice of "", "1" or "2" rather than a
		// numeric range, and the false flag sets it apart from the others.
		DataField sl = new DataField("Advanced", "Scan Length",
				table1, "scan_length", "scanLength", false, null, null, 
				new String[] {"", "1", "2"}, false, true);
		sl.setFieldTip("<html><pre>"+
				"blah" +
				"</pre></html>");
		fields.add(sl);
		fields.add(new DataField("Advanced", "Incidence Angle",
				table1, "incidence", "incidence", true, "0", "360", null, false, true));
		fields.add(new DataField("Advanced", "Target Temperature",
				table1, "target_temperature", "targetTemp", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "HGA Motion",
				table1, "hga_motion", "hgaMotion", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Solar Panel Motion",
				table1, "solar_panel_motion", "pnlMotion", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Total Dust",
				table1, "solar_panel_motion", "pnlMotion", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "IMC Count",
				table1, "imc_count", "imcCount", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Detector Mask",
				table1, "detector_mask", "detMask", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Spectral Mask",
				table1, "spectral_mask", "spectralMask", true, "", "", null, false, true));
		fields.add(new DataField("Advanced", "Emission",
				table1, "emission", "emission", true, "", "", null, false, true));
		
		// From here on, fields come from mkFields. Four- and five-argument calls carry their text
		// inline; two-name calls fetch it from field_desc by the second name.
		mkFields(fields, "algor_patch", "algor_patch", 
				"Status of algor flight software patch", 
				"Status of algor flight software patch; " +
				"0 = Algor flight software patch not onboard TES; " +
				"1 = Algor flight software patch onboard TES");
		mkFields(fields, "algor_risk", "algor_risk",
				"Risk of algor phase inversions", 
				"Identifies whether data is low or high risk for algor phase inversions; " +
				"0 = data at low risk of algor phase inversion; " +
				"1 = data at high risk of algor phase inversion");
	    mkFields(fields, "altitude", "altitude",
	    		"Altitude of spacecraft", 
	    		"Altitude of s/c, km");
	    mkFields(fields, "angular_semidiameter", "angular_semidiameter",
	    		"Angular semidiameter of planet",
	    		"Angular semidiameter of planet, deg");

	    // The four-argument form makes the formula text the short tip and leaves the detailed
	    // description empty.
	    mkFields(fields, "atm_adj_emiss", "Atmospheric adjusted emissivity",
	    		"atm_adj_emiss = emissivity - %dust1 * ref_dust1 " +
	    		"- %dust2 * ref_dust2 - %ice1 * ref_ice1 - %ice2 * ref_ice2 + " +
	    		"%dust1 + %dust2 + %ice1 + %ice2");
	    mkFields(fields, "atmospheric_opacity_rating", "atm_opacity_rating",
	    		"Identifies quality of opacity values", 
	    		"Identifies quality of opacity values: " +
	    		"0 = opacity values are good ; " +
	    		"1 = opacity values are questionable ; " +
	    		"2 = opacity values are bad ; " +
	    		"3 = opacity values are not available (N/A)");
	    mkFields(fields, "temperature_profile_rating", "atm_pt_rating",
	    		"Identifies quality of nadir pressure-temperature profile values");
	    mkFields(fields, "atmospheric_calibration_id", "atm_version_id", 
	    		"Atmospheric calibration version id");
	    // Each pair is a column from jmarsFields followed by the field_desc name used for its
	    // text; for example, nadir_opacity takes the description stored under best_fit_opacities.
	    mkFields(fields, "nadir_opacity", "best_fit_opacities");
	    mkFields(fields, "bolometer_lamp_anomaly", "bol_ref_lamp");
	    mkFields(fields, "bolometric_brightness_temp", "brightness_temp_bol");
	    mkFields(fields, "calibrated_radiance", "cal_rad");
	    mkFields(fields, "calibrated_visual_bolometer", "cal_vbol");
	    mkFields(fields, "calibration_failure", "calib_fail");
	    mkFields(fields, "calibration_quality", "calib_quality");
	    mkFields(fields, "classification_value", "classification_value");
	    mkFields(fields, "compression_mode", "cmode");
	    mkFields(fields, "co2_continuum_temp", "co2_cont_temp");
	    mkFields(fields, "co2_downwelling_flux", "co2_dw_flux");
	    mkFields(fields, "preprocessor_detector_number", "comp_pp");
	    mkFields(fields, "detector", "det");
	    mkFields(fields, "detector_mask", "det_mask");
	    mkFields(fields, "detector_mask_problem", "det_mask_problem");
	    mkFields(fields, "emission", "emission");
	    mkFields(fields, "emissivity", "emissivity");
	    mkFields(fields, "equalization_table", "equal_tab");
	    mkFields(fields, "fft_start_index", "ffti");
	    mkFields(fields, "version_id", "geo_version_id");
	    mkFields(fields, "height", "height");
	    mkFields(fields, "heliocentric_lon", "heliocentric_lon");
	    mkFields(fields, "hga_motion", "hga_motion");
	    mkFields(fields, "instrument_time_count", "ick");
	    mkFields(fields, "imc_patch", "imc_patch");
	    mkFields(fields, "incidence", "incidence");
	    mkFields(fields, "intended_target", "intended_target");
	    mkFields(fields, "lambert_albedo", "lambert_alb");
	    mkFields(fields, "local_time", "local_time");
	    mkFields(fields, "mission_phase", "mission_phase");
	    mkFields(fields, "momentum_desaturation", "moment");
	    mkFields(fields, "nadir_temperature_profile", "nadir_pt");
	    mkFields(fields, "neon_lamp_status", "neon_lamp_status");
	    mkFields(fields, "orbit_counter_keeper", "ock");
	    mkFields(fields, "orbit_number", "orbit");
	    mkFields(fields, "data_packet_type", "pckt_type");
	    mkFields(fields, "phase", "phase");
	    mkFields(fields, "major_phase_inversion", "phase_inversion");
	    mkFields(fields, "planetary_phase", "planetary_phase");
	    mkFields(fields, "solar_panel_motion", "pnl_motion");
	    mkFields(fields, "mirror_pointing_angle", "pnt_angle");
	    mkFields(fields, "imc_count", "pnt_imc");
	    mkFields(fields, "observation_type", "pnt_view");
	    mkFields(fields, "radiance_calibration_id", "rad_version_id");
	    mkFields(fields, "raw_radiance", "raw_rad");
	    mkFields(fields, "nadir_opacity_residual", "rms_opacities");
	    mkFields(fields, "temperature_profile_residual", "rms_pt");
	    mkFields(fields, "scan_length", "scan_len");
	    mkFields(fields, "schedule_type", "schedule_type");
	    mkFields(fields, "obs_sclk", "sclk_time");
	    mkFields(fields, "tes_sequence", "sequence");
	    mkFields(fields, "solar_distance", "solar_distance");
	    mkFields(fields, "spectrometer_gain", "spc_gain");
	    mkFields(fields, "spectrometer_noise", "spect_noise");
	    mkFields(fields, "spectral_mask", "spectral_mask");
	    mkFields(fields, "surface_pressure", "srf_pressure");
	    mkFields(fields, "spectral_surface_temperature", "srf_temp_est");
	    mkFields(fields, "sub_sc_lat", "sub_sc_lat");
	    mkFields(fields, "sub_sc_lon", "sub_sc_lon");
	    mkFields(fields, "sub_solar_lat", "sub_solar_lat");
	    mkFields(fields, "sub_solar_lon", "sub_solar_lon");
	    mkFields(fields, "target_distance", "target_distance");
	    mkFields(fields, "target_temperature", "target_temp");
	    mkFields(fields, "raw_thermal_bolometer", "tbol");
	    mkFields(fields, "thermal_bolometer_gain", "tbol_gain");
	    mkFields(fields, "thermal_bol_calibration_id", "tbol_version_id");
	    mkFields(fields, "detector_temperature", "tdet");
	    mkFields(fields, "primary_diagnostic_temperatures", "temps");
	    mkFields(fields, "bolometric_thermal_inertia", "ti_bol");
	    mkFields(fields, "bolometric_inertia_rating", "ti_bol_rating");
	    mkFields(fields, "spectral_thermal_inertia", "ti_spc");
	    mkFields(fields, "spectral_inertia_rating", "ti_spc_rating");
	    mkFields(fields, "temporal_integration_scan_number", "tic");
	    mkFields(fields, "temporal_average_count", "tic_count");
	    mkFields(fields, "timing_accuracy", "timing_accuracy");
	    mkFields(fields, "total_downwelling_flux", "total_dw_flux");
	    mkFields(fields, "raw_visual_bolometer", "vbol");
	    mkFields(fields, "visual_bolometer_gain", "vbol_gain");
	    mkFields(fields, "visual_bol_calibration_id", "vbol_version_id");
	    
		// Indexes every field by its reported name. If two fields report the same name, the one
		// added later replaces the earlier entry in the map.
		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
	}
	

	/**
	 * Counts table1 keys, chaining any extra tables table1 to table2 to table3 on primaryKey ahead
	 * of whereClause. With only table1 the text is "select count(tes_4_jmars.key)  from
	 * tes_4_jmars where " plus whereClause, so whereClause must hold a condition.
	 */
	@Override
	public String getCountSQL()	{
		String query = "select count(" + table1 + "." + primaryKey + ") "
			+ " from " + table1;
		
		if (table2 != null && table2.length() > 0) {
			query += ", " + table2;
		}
		if (table3 != null && table3.length() > 0) {
			query += ", " + table3;
		}
		
		// The join conditions each end in " and " so whereClause can follow directly.
		query += " where ";

		if (table2 != null && table2.length() > 0) {
			query += table1+"."+primaryKey+"="+table2+"."+primaryKey+" and ";
		}
		if (table3 != null && table3.length() > 0) {
			query += table2+"."+primaryKey+"="+table3+"."+primaryKey+" and ";
		}
		query += whereClause;
		
		return query;
	}


	/**
	 * Picks one of three query shapes depending on whether table2/jmarsFields2 and
	 * table3/jmarsFields3 are set. Each shape selects the key twice, once aliased as id, plus fp
	 * and jmarsFields. The single-table form reads "select tes_4_jmars.key as id, fp,
	 * tes_4_jmars.key, obs_sclk, ... from tes_4_jmars where " followed by whereClause.
	 */
	@Override
	public String getSQL() {
		String query = "";
		if (table2 != null && jmarsFields2 != null) { 
			if (table3 != null && jmarsFields3 != null) { 
				query = "select "+table1+"."+primaryKey+" as id, fp, "+
						table1+"."+primaryKey+", "+jmarsFields;
				// Extra column lists are added only when non-empty, so an empty jmarsFields2
				// leaves no dangling comma.
				if (jmarsFields2 != null && jmarsFields2.length() > 0) {
					query += ", " + jmarsFields2;
				}
				if (jmarsFields3 != null && jmarsFields3.length() > 0) {
					query += ", " + jmarsFields3;
				}
	
				// Both extra tables are joined on the same key column name as table1.
				query += " from " + table1 + ", " + table2 + ", " + table3 + 
						" where " + table1 + "." + primaryKey + "=" + table2 + "." + primaryKey +
						" and " + table2 + "." + primaryKey + "=" + table3 + "." + primaryKey + 
						" and " + whereClause;
			} else {
				query = "select "+table1+"."+primaryKey+" as id, fp, "+
						table1+"."+primaryKey+", "+jmarsFields;
				if (jmarsFields2 != null && jmarsFields2.length() > 0) {
					query += ", " + jmarsFields2;
				}
	
				query += " from " + table1 + ", " + table2 + 
						" where " + table1 + "." + primaryKey + "=" + table2 + "." + primaryKey +
						" and " + whereClause;
			}
		} else {
			query = "select "+table1+"."+primaryKey+" as id, fp, "+
					table1+"."+primaryKey+", "+jmarsFields+
					" from " + table1 + 
					" where " + whereClause;
		}
		return query;
	}
	
	/**
	 * Returns this fixed marker instead of an id taken from the data.
	 */
	@Override
	public String getRandomId() {
		return "INVALID";
	}


	/**
	 * The internal flag is ignored; each call builds a new instance, with its own field list.
	 */
	public StampParams newInstance(boolean internal) {
		return new TESStampParams();
	}

	/**
	 * Returns an empty string, not a query, for any filename and image type.
	 */
	public String getPointsQuery(String filename,String imagetype) {
		return "";
	}

	/**
	 * Returns null for every file and region, so no image path is produced.
	 */
	@Override
	public String getImageFile(String filename, String imagetype, double pixresolution, String x, String y, String width, String height, boolean internalUser) {
		return null;
	}

	@Override
	public String getLocalImageFile(String id, String imageType) {
		return null;
	}
	
	/**
	 * Returns null instead of a two-element size array.
	 */
	public Long[] getImageSize(String filename,String imagetype, boolean internalUser) {
		return null;
	}

	/**
	 * Returns a new empty list on each call, so no image types are offered and callers never share
	 * the list.
	 */
	@Override
	public List<String> getImageTypes(String imageId, String version) {
		ArrayList<String> types = new ArrayList<String>();
		return types;
	}


	/**
	 * Returns zero for every input.
	 */
	public double getMaxResolution(String filename,String imagetype) {
		return 0;
	}

	/**
	 * Uses a LinkedHashMap so the flags come out in insertion order, while the declared return
	 * type stays HashMap.
	 */
	@Override
	public HashMap<String, String> getLayerParams() {
		HashMap<String, String> parameters = new LinkedHashMap<String, String>();		
		parameters.put("DISABLE_RENDER_OPTIONS", "TRUE");
		parameters.put("DISABLE_WEB_OPTIONS", "TRUE");
		parameters.put("SPECTRA_DATA", "TRUE");
		// The three names are all columns in jmarsFields, so each one is present in every row that
		// getSQL returns.
		parameters.put("SPECTRA_PLOT_FIELDS", "emissivity,raw_radiance,calibrated_radiance");
		
		return parameters;
	}

	/**
	 * Holds one row of public.field_desc. The static block fills every member, and mkFields reads
	 * name, fieldTip and desc.
	 */
	static class FieldDesc {
		String name;
		String type;
		String desc;
		boolean fpField;
		boolean arrayField;
		String fieldTip;
		boolean spectralField;
	}
	
	/**
	 * Shared by all instances. It is declared above the static block, so the list already exists
	 * when the block adds rows to it.
	 */
	static ArrayList<FieldDesc> fieldDescs = new ArrayList<FieldDesc>();
	
	// Load field descriptions once for all instances
	static {
		// Any failure is printed and swallowed, leaving fieldDescs with whatever rows were added
		// before it. Class loading still succeeds, and mkFields then falls back to empty text.
		try {
			String query = "select field_name, field_type, field_desc, is_fp_field, is_array_field, field_tip, is_spectral_field from public.field_desc";
			// The database number is written out here because no instance, and so no database
			// field, exists during static initialization.
			ResultData result = Database.executeQuery(15, query);
			for (int i = 0; i < result.getRowCount(); i++) {
				ResultRow row = result.getRow(i);
				FieldDesc fd = new FieldDesc();
				fd.name = row.getString("field_name");
				fd.type = row.getString("field_type");
				fd.desc = row.getString("field_desc");
				fd.fpField = row.getBoolean("is_fp_field");
				fd.arrayField = row.getBoolean("is_array_field");
				fd.fieldTip = row.getString("field_tip");
				fd.spectralField = row.getBoolean("is_spectral_field");
				fieldDescs.add(fd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
