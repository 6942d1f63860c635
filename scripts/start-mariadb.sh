#!/bin/sh
# Starts a local MariaDB on 127.0.0.1:3306 when none answers there, then creates the database and
# user that the stand-in's config entry db_historical_1000 names. Needs Debian's mariadb-server.
set -e
ping() { mariadb-admin --protocol=tcp -h127.0.0.1 -P3306 ping >/dev/null 2>&1; }
if ! ping; then
    service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 30); do ping && break; sleep 1; done
    ping || { echo "MariaDB did not start" >&2; exit 1; }
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS db_historical_1000;
CREATE USER IF NOT EXISTS 'neex'@'localhost' IDENTIFIED BY 'neex';
CREATE USER IF NOT EXISTS 'neex'@'127.0.0.1' IDENTIFIED BY 'neex';
GRANT ALL PRIVILEGES ON db_historical_1000.* TO 'neex'@'localhost';
GRANT ALL PRIVILEGES ON db_historical_1000.* TO 'neex'@'127.0.0.1';
SQL
echo "MariaDB ready on 127.0.0.1:3306 (database db_historical_1000, user neex)"
