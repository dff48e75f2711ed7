-- Archive database moc on db.archive.example: MOC products; gif = 1 when the gallery has a GIF
CREATE TABLE moc (id text PRIMARY KEY, product_id text, instrument_name text, gif integer);
