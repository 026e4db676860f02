#!/usr/bin/env bash
# Installs (only if missing) and starts MariaDB and PostgreSQL on localhost,
# each with the database, user and password that the tests use (froq / froq / froq).
set -e
if [ "$(id -u)" = 0 ]; then SUDO=; AS_PG="runuser -u postgres --"; else SUDO=sudo; AS_PG="sudo -u postgres"; fi

if ! command -v mariadbd >/dev/null || ! command -v pg_ctlcluster >/dev/null; then
	$SUDO apt-get update -qq
	DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server postgresql >/dev/null
fi

# the servers must not hold this script's output open
$SUDO service mariadb start >/dev/null 2>&1
$SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS froq;
CREATE USER IF NOT EXISTS 'froq'@'localhost' IDENTIFIED BY 'froq';
CREATE USER IF NOT EXISTS 'froq'@'127.0.0.1' IDENTIFIED BY 'froq';
GRANT ALL ON froq.* TO 'froq'@'localhost';
GRANT ALL ON froq.* TO 'froq'@'127.0.0.1';"

cluster=$(pg_lsclusters -h | awk 'NR==1 {print $1" "$2}')
[ -n "$cluster" ] || { $SUDO pg_createcluster 15 main >/dev/null; cluster="15 main"; }
$SUDO pg_ctlcluster $cluster start >/dev/null 2>&1 || true
until $AS_PG psql -qtAc "select 1" >/dev/null 2>&1; do sleep 1; done
$AS_PG psql -qtAc "select 1 from pg_roles where rolname='froq'" | grep -q 1 ||
	$AS_PG psql -qc "CREATE USER froq WITH PASSWORD 'froq'"
$AS_PG psql -qtAc "select 1 from pg_database where datname='froq'" | grep -q 1 ||
	$AS_PG psql -qc "CREATE DATABASE froq OWNER froq"
echo "MariaDB and PostgreSQL are running on localhost (database froq, user froq, password froq)"
