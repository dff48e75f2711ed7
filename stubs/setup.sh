#!/bin/bash
# Sets up this machine (Debian, as root) for StampServer and its stand-ins: installs PostgreSQL
# with PostGIS and GDAL, starts PostgreSQL, creates the stamp database and the archive databases
# with their schema (src/main/sql), links the gdal_translate path the code names, makes the
# archive folders, and starts the stand-in HTTP server (stubs/StubServer.java) on 127.0.0.1:80.
# Running it again starts over with empty databases.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! dpkg -s postgresql postgresql-postgis gdal-bin >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-postgis gdal-bin
fi
service postgresql start

sql() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
# Each database: name, owner and password (the archive ones are those the code names)
for db in "stamps stamps stamps" "ctx ctx <db-password>" "moc moc <db-password>" "themis themis themis"; do
	read -r name owner password <<< "$db"
	sql -c "DROP DATABASE IF EXISTS $name WITH (FORCE)" -c "DROP ROLE IF EXISTS $owner" \
		-c "CREATE ROLE $owner LOGIN PASSWORD '$password'" -c "CREATE DATABASE $name OWNER $owner"
	sql -d "$name" -c "CREATE EXTENSION postgis" -c "SET ROLE $owner" -f - < "src/main/sql/$name.sql"
done

# GDALTranslate runs gdal_translate from the path of an old install
mkdir -p /u/webuser/Desktop/FWTools-2.0.6/bin_safe
ln -sf /usr/bin/gdal_translate /u/webuser/Desktop/FWTools-2.0.6/bin_safe/gdal_translate

# The archive file trees the image classes read, and the folder the stand-in server serves
mkdir -p /afs/archive.example/themis/data/mapping /afs/archive.example/webmaps/www/ctx \
	/afs/.archive.example/webmaps/www/hirise /afs/cell.example/webmaps/www/ctx /mgs/moc/moc_gallery \
	/mgs/viking/gifs /mars/images/sharad /srv/www

pkill -f StubServer.java || true
while pgrep -f StubServer.java > /dev/null; do sleep 0.2; done
setsid nohup java stubs/StubServer.java /srv/www stubs/users > /tmp/stubserver.log 2>&1 < /dev/null &
for i in $(seq 60); do
	(echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && exit 0
	sleep 1
done
echo "The stand-in server did not start: see /tmp/stubserver.log" >&2
exit 1
