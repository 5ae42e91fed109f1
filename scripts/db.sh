#!/usr/bin/env bash
# Starts the local PostgreSQL cluster (installing Debian's postgresql when it is absent), creates
# the role and the database that auction.properties names when they are absent, and loads
# schema.sql into a database that has no tables yet. With --fresh the database is made anew.
set -euo pipefail
cd "$(dirname "$0")/.."
props=src/main/resources/auction.properties
prop() { sed -n "s/^$1=//p" "$props"; }
url=$(prop db.url) user=$(prop db.user) password=$(prop db.password)
db=${url##*/} hostport=${url#jdbc:postgresql://} hostport=${hostport%%/*}
host=${hostport%:*} port=${hostport##*:}

if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster -p "$port" "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start

as_postgres() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qtA "$@"; }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" ] \
	|| as_postgres -c "CREATE ROLE \"$user\" LOGIN PASSWORD '$password'"
[ "${1:-}" = --fresh ] && as_postgres -c "DROP DATABASE IF EXISTS \"$db\""
[ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ] \
	|| as_postgres -c "CREATE DATABASE \"$db\" OWNER \"$user\""
export PGPASSWORD=$password
if [ -z "$(psql -h "$host" -p "$port" -U "$user" -d "$db" -qtAc "SELECT to_regclass('item')")" ]; then
	psql -h "$host" -p "$port" -U "$user" -d "$db" -v ON_ERROR_STOP=1 -q -f src/main/resources/schema.sql
fi
