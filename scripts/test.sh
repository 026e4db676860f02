#!/usr/bin/env bash
# Builds Froq and runs all tests, with MariaDB and PostgreSQL started on localhost.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup-databases.sh
mvn -B -ntp package "$@"
