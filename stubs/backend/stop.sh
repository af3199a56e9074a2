#!/usr/bin/env bash
# Stops the test backend start.sh started: parse-server by its pid file, PostgreSQL through pg_ctl (its own pid file).
W=$(cd "$(dirname "$0")" && pwd)/work
if [ -f $W/parse-server.pid ]; then kill "$(cat $W/parse-server.pid)" 2>/dev/null; rm -f $W/parse-server.pid; fi
[ -f $W/pg/data/postmaster.pid ] && su postgres -c "/usr/lib/postgresql/15/bin/pg_ctl -D $W/pg/data -m fast -w stop" > /dev/null
exit 0
