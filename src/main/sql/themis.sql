-- Archive database themis on db2.example: THEMIS footprints
CREATE TABLE themis_pgis_webmap (id text PRIMARY KEY, p geometry);
