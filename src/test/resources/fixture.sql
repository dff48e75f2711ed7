-- Rows of the stamp database (src/main/sql/stamps.sql) that the tests read
TRUNCATE sharad, crism, crism_ddr, tims, custom_stamps, jmars_name_id, jmars_layout, jmars_layer,
	tes_4_jmars, field_desc, azhighway1 RESTART IDENTITY;

INSERT INTO crism VALUES ('FRT00003E12', 'http://pds.example/crism/trdr/FRT00003E12');
INSERT INTO crism_ddr VALUES ('FRT00003E12', 'http://pds.example/crism/ddr/FRT00003E12.IMG',
	'http://pds.example/crism/ddr/FRT00003E12.LBL');
INSERT INTO sharad (product_id, ls_10, ls, browse_jpeg, orbit_number, image_lines, image_samples)
	VALUES ('S_00168901', 'LINESTRING(10 -5, 11 5)', 'LINESTRING(10 -5, 10.5 0, 11 5)',
	'/mars/images/sharad/s_0016xx/browse/s_00168901_thm.jpg', 1689, 60, 80);
INSERT INTO tims (pg_key, p, lines, samples, line, run, disk_path, ll_lon, ll_lat, lr_lon, lr_lat,
	ur_lon, ur_lat, ul_lon, ul_lat, ll_lat_ac, lr_lat_ac, ur_lat_ac, ul_lat_ac)
	VALUES ('T001', 'POLYGON((350 0, 350.5 0, 350.5 0.3, 350 0.3, 350 0))', 40, 60, 3, 12,
	'/afs/archive.example/tims/T001', 10, 0, 9.5, 0, 9.5, 0.3, 10, 0.3, 0, 0, 0.3, 0.3);
INSERT INTO custom_stamps (user_name, status, set, stamp_name, p, lon0, lat0, lon1, lat1, lon2, lat2,
	lon3, lat3, image_location) VALUES
	('alice', 'A', 'craters', 'crater one', 'POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))', 0, 0, 1, 0, 1, 1, 0, 1,
		'/afs/archive.example/custom/crater.png'),
	('alice', 'A', 'craters', 'crater two', 'POLYGON((2 0, 3 0, 3 1, 2 1, 2 0))', 2, 0, 3, 0, 3, 1, 2, 1,
		'/afs/archive.example/custom/crater.png'),
	('alice', 'D', 'dunes', 'old dune', 'POLYGON((4 0, 5 0, 5 1, 4 1, 4 0))', 4, 0, 5, 0, 5, 1, 4, 1, ''),
	('bob', 'A', 'bobset', 'bob stamp', 'POLYGON((6 0, 7 0, 7 1, 6 1, 6 0))', 6, 0, 7, 0, 7, 1, 6, 1, '');

INSERT INTO jmars_layer VALUES
	(1, 'map', 'Cit A', 'Desc A', 'm', '{http://a,http://b}', false, '{o1,o2}', '', '{s1}', '2026-01-01'),
	(2, '3d', 'Cit B', 'Desc B', 'km', NULL, true, NULL, '', NULL, '2026-02-01'),
	(3, 'map', 'Cit C', 'Desc C', '', NULL, false, NULL, '9.9.9', NULL, '2026-03-01'),
	(4, 'map', 'Cit D', 'Desc D', 'm', NULL, false, NULL, '', NULL, '2026-04-01');
INSERT INTO jmars_layout VALUES
	(1, 1, 'Layer A', 'group1', 'mars', 'Cat', 'Sub', 'Topic', 1, 1, 1, 1, 2),
	(2, 2, 'Layer B 3D', 'group2', 'mars', 'Cat', 'Sub', 'Topic', 1, 1, 1, 1, 1),
	(3, 3, 'Layer C new', 'group1', 'all', 'Cat', 'Sub', 'Topic', 1, 1, 1, 1, 3),
	(4, 4, 'Earth Relief', 'group1', 'earth', 'Cat', 'Sub', 'Topic', 1, 1, 1, 1, 1),
	(5, 2, 'Layer B 3D', 'all', 'mars', 'Cat', 'Sub', 'Topic', 1, 1, 1, 1, 1);
INSERT INTO jmars_name_id VALUES ('Layer A', 1), ('Alpha', 1), ('Layer B 3D', 2), ('Layer C new', 3),
	('Earth Relief', 4);

INSERT INTO tes_4_jmars (key, fp, orbit_number, emissivity)
	VALUES ('TES1', 'POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))', 1200, '{0.9,0.95}');
INSERT INTO field_desc VALUES ('best_fit_opacities', 'float', 'Best fit opacities', false, true,
	'Opacity tip', false);
INSERT INTO azhighway1 (name, the_geom) VALUES ('I-10', 'LINESTRING(-112 33, -111 32)');
