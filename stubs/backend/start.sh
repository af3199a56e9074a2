#!/usr/bin/env bash
# Test backend: throw-away PostgreSQL 15 cluster + parse-server 9.10.0, both on 127.0.0.1 only. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
W=$PWD/work PGBIN=/usr/lib/postgresql/15/bin PGPORT=54329
HEALTH=http://127.0.0.1:1337/parse/health
if curl -sf -o /dev/null $HEALTH; then echo "backend already running"; exit 0; fi

# Debian packages, only when missing
pkgs=""
[ -x $PGBIN/initdb ] || pkgs="postgresql"
command -v node > /dev/null && command -v npm > /dev/null || pkgs="$pkgs nodejs npm"
if [ -n "$pkgs" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $pkgs
fi

# own cluster under work/pg, owned by postgres, trust auth, loopback TCP + private socket dir
mkdir -p $W/pg/sock $W/logs && chown -R postgres:postgres $W/pg && chmod 700 $W/pg
[ -f $W/pg/data/PG_VERSION ] ||
  su postgres -c "$PGBIN/initdb -D $W/pg/data -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 -N" > $W/pg/initdb.log
su postgres -c "$PGBIN/pg_ctl -D $W/pg/data status" > /dev/null ||
  su postgres -c "$PGBIN/pg_ctl -D $W/pg/data -l $W/pg/postgres.log -w -o '-c listen_addresses=127.0.0.1 -p $PGPORT -k $W/pg/sock -c fsync=off' start" > /dev/null
$PGBIN/psql -h 127.0.0.1 -p $PGPORT -U postgres -Atc "select 1 from pg_database where datname='parse'" | grep -q 1 ||
  $PGBIN/createdb -h 127.0.0.1 -p $PGPORT -U postgres parse

# parse-server from the lock file (router pinned 2.2.0 through overrides), in the background
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
PARSE_SERVER_LOGS_FOLDER=$W/logs nohup node node_modules/parse-server/bin/parse-server config.json > $W/parse-server.log 2>&1 &
echo $! > $W/parse-server.pid
for i in $(seq 1 300); do
  curl -sf -o /dev/null $HEALTH && { echo "parse-server up (pid $(cat $W/parse-server.pid))"; exit 0; }
  sleep 0.1
done
echo "parse-server did not come up"; tail -20 $W/parse-server.log; exit 1
