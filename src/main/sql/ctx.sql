-- Archive database ctx on db.archive.example: the volume of each CTX product
CREATE TABLE ctx (product_id text PRIMARY KEY, volume_id text);
