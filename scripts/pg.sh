#!/usr/bin/env bash
# Starts (or stops) a throw-away PostgreSQL 15 cluster as user postgres on localhost.
# The port comes from db.port in stubs/src/main/resources/stub.properties (or $DB_PORT).
# Usage: scripts/pg.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
port=${DB_PORT:-$(sed -n 's/^db.port=//p' "$here/stubs/src/main/resources/stub.properties")}
bin=/usr/lib/postgresql/15/bin
data=/tmp/bos-pg-$port
as_pg() { if [ "$(id -un)" = postgres ]; then "$@"; else su postgres -s /bin/bash -c "$(printf '%q ' "$@")"; fi; }
case "${1:-start}" in
start)
    if "$bin/pg_isready" -q -h localhost -p "$port"; then echo "PostgreSQL already running on port $port"; exit 0; fi
    if [ ! -f "$data/PG_VERSION" ]; then
        mkdir -p "$data" && chown postgres "$data"
        as_pg "$bin/initdb" -D "$data" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >/dev/null
    fi
    as_pg "$bin/pg_ctl" -D "$data" -l "$data/log" -w -o "-p $port -k /tmp -c listen_addresses=localhost" start >/dev/null
    echo "PostgreSQL started on port $port"
    ;;
stop)
    as_pg "$bin/pg_ctl" -D "$data" -m fast stop >/dev/null && echo "PostgreSQL stopped" || true
    ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
