-- Tables and functions of the numbered stamp databases (src/main/resources/database.properties).
-- Database 1: SHARAD footprints and CRISM product URLs
CREATE TABLE sharad (
	product_id text PRIMARY KEY, ls_10 geometry, ls geometry, browse_jpeg text,
	start_sub_spacecraft_latitude double precision, start_sub_spacecraft_longitude double precision,
	stop_sub_spacecraft_latitude double precision, stop_sub_spacecraft_longitude double precision,
	orbit_number integer, product_creation_time timestamp, start_time timestamp, stop_time timestamp,
	image_lines integer, image_samples integer,
	min_lat double precision, max_lat double precision, min_lon double precision, max_lon double precision,
	mars_radius_min double precision, mars_radius_max double precision,
	sc_radius_min double precision, sc_radius_max double precision,
	radial_vel_min double precision, radial_vel_max double precision,
	tangent_vel_min double precision, tangent_vel_max double precision,
	solar_zenith_ang_min double precision, solar_zenith_ang_max double precision,
	signal_phase_distortion_min double precision, signal_phase_distortion_max double precision,
	geom_label_url text, rgram_label_url text
);
CREATE TABLE crism (product_id_trunc text, pds_trdr_url text);
CREATE TABLE crism_ddr (product_id_trunc text, pds_ddr_image_url text, pds_ddr_label_url text);

-- Database 2: TIMS footprints; corner longitudes are stored west, the _ac latitudes are corrected
CREATE TABLE tims (
	pg_key text PRIMARY KEY, p geometry, lines integer, samples integer, line integer, run integer,
	disk_path text,
	ll_lon double precision, ll_lat double precision, lr_lon double precision, lr_lat double precision,
	ur_lon double precision, ur_lat double precision, ul_lon double precision, ul_lat double precision,
	ll_lat_ac double precision, lr_lat_ac double precision, ur_lat_ac double precision, ul_lat_ac double precision
);

-- Database 11: stamps that users upload; status 'A' is active
CREATE TABLE custom_stamps (
	row_id serial PRIMARY KEY, user_name text, status char(1), set text, stamp_name text, p geometry,
	lon0 double precision, lat0 double precision, lon1 double precision, lat1 double precision,
	lon2 double precision, lat2 double precision, lon3 double precision, lat3 double precision,
	mod_date timestamp, image_location text
);

-- Database 14: the layer catalogue
CREATE TABLE jmars_layer (
	layer_id integer PRIMARY KEY, type text, citation text, description text, units text, links text[],
	advancedonly boolean, options text[], version text, server text[], modified timestamp
);
CREATE TABLE jmars_layout (
	layout_id integer PRIMARY KEY, layer_id integer REFERENCES jmars_layer, name text, layergroup text,
	body text, category text, subcategory text, topic text,
	body_weight integer, cat_weight integer, sub_weight integer, top_weight integer, btn_weight integer
);
CREATE TABLE jmars_name_id (name text, layer_id integer REFERENCES jmars_layer);

CREATE TYPE namesandbodies AS (name text[], body text[]);
-- The names of a layer and the bodies of its layouts
CREATE FUNCTION getnamesandbodies(id integer) RETURNS namesandbodies AS $$
	SELECT array(SELECT name FROM jmars_name_id WHERE layer_id = id ORDER BY name),
		array(SELECT DISTINCT body FROM jmars_layout WHERE layer_id = id ORDER BY body)::text[]
$$ LANGUAGE sql STABLE;

CREATE TYPE pathwithweight AS (body text, category text, subcategory text, topic text,
	body_weight integer, cat_weight integer, sub_weight integer, top_weight integer, btn_weight integer);
-- Where a layout sits in the layer menu, and its weight at each level
CREATE FUNCTION getPathWithWeight(id integer) RETURNS pathwithweight AS $$
	SELECT body, category, subcategory, topic, body_weight, cat_weight, sub_weight, top_weight, btn_weight
	FROM jmars_layout WHERE layout_id = id
$$ LANGUAGE sql STABLE;

-- The latest change time of the layers shown for a body (or for all bodies) in the given groups
CREATE FUNCTION getlatesttimestamp(target_body text, groups text[]) RETURNS timestamp AS $$
	SELECT max(jmars_layer.modified) FROM jmars_layer, jmars_layout
	WHERE jmars_layer.layer_id = jmars_layout.layer_id
		AND (jmars_layout.body = target_body OR jmars_layout.body = 'all')
		AND jmars_layout.layergroup = ANY (groups)
$$ LANGUAGE sql STABLE;

-- Database 15: TES observations and the descriptions of their fields
CREATE TABLE tes_4_jmars (
	key text PRIMARY KEY, fp geometry,
	obs_sclk real, orbit_number real, orbit_counter_keeper real, instrument_time_count real,
	mirror_pointing_angle real, imc_count real, observation_type real, scan_length real,
	data_packet_type real, schedule_type real, spectrometer_gain real, visual_bolometer_gain real,
	preprocessor_detector_number real, detector_mask real, observation_classification real,
	mission_phase real, intended_target real, tes_sequence real, neon_lamp_status real,
	timing_accuracy real, classification_value real, quality real, hga_motion real,
	solar_panel_motion real, algor_patch real, imc_patch real, momentum_desaturation real,
	equalization_table real, primary_diagnostic_temperatures real, fft_start_index real,
	is_aerobrake real, surface_pressure real, nadir_temperature_profile real, co2_continuum_temp real,
	spectral_surface_temperature real, temperature_profile_residual real, nadir_opacity real,
	nadir_opacity_residual real, co2_downwelling_flux real, total_downwelling_flux real,
	temperature_profile_rating real, atmospheric_opacity_rating real, atmospheric_calibration_id real,
	temporal_integration_scan_number real, raw_visual_bolometer real, detector real,
	raw_thermal_bolometer real, calibrated_visual_bolometer real, lambert_albedo real,
	bolometric_thermal_inertia real, bolometric_brightness_temp real, visual_bol_calibration_id real,
	thermal_bol_calibration_id real, bolometric_inertia_rating real, bolometer_lamp_anomaly real,
	longitude real, longitude_00 real, latitude real, phase real, emission real, incidence real,
	planetary_phase real, heliocentric_lon real, sub_sc_lon real, sub_sc_lon_00 real, sub_sc_lat real,
	sub_solar_lon real, sub_solar_lon_00 real, sub_solar_lat real, target_distance real, height real,
	altitude real, local_time real, solar_distance real, angular_semidiameter real, version_id real,
	spectral_mask real, compression_mode real, detector_temperature real, target_temperature real,
	spectral_thermal_inertia real, radiance_calibration_id real, major_phase_inversion real,
	algor_risk real, calibration_failure real, calibration_quality real, spectrometer_noise real,
	spectral_inertia_rating real, detector_mask_problem real,
	raw_radiance real[], calibrated_radiance real[], emissivity real[]
);
CREATE TABLE public.field_desc (
	field_name text, field_type text, field_desc text, is_fp_field boolean, is_array_field boolean,
	field_tip text, is_spectral_field boolean
);

-- Database 91: Arizona highways
CREATE TABLE azhighway1 (gid serial PRIMARY KEY, name text, the_geom geometry);
