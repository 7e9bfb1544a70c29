#!/bin/sh
# Stand-in for the host server's database: as root, installs Debian's PostgreSQL where it is
# missing, starts it, creates the role and database that stubs/install/config/database.properties
# names (again-safe), and loads the pre-2.0 tables of stubs/lcm1.sql afresh.
set -e
here=$(cd "$(dirname "$0")" && pwd)
props="$here/install/config/database.properties"
url=$(sed -n 's/^url=//p' "$props")
user=$(sed -n 's/^user=//p' "$props")
password=$(sed -n 's/^password=//p' "$props")
db=${url##*/}

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
pg_lsclusters -h | while read -r version cluster rest; do
    pg_ctlcluster "$version" "$cluster" start 2>/dev/null || true
done
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

[ "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" = 1 ] ||
    as_postgres -c "CREATE ROLE $user LOGIN PASSWORD '$password'"
[ "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] ||
    as_postgres -c "CREATE DATABASE $db OWNER $user"
PGPASSWORD="$password" PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U "$user" -d "$db" <"$here/lcm1.sql"
