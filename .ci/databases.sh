#!/bin/bash
# Installs PostgreSQL and MariaDB from Debian's packages, starts both on loopback (127.0.0.1) only,
# creates on each a database "jcredo" owned by the user "jcredo" (password "jcredo"), and prints
# the JDBC URLs as export lines for the tests (eval them). Idempotent: safe to run again while the
# servers are up. Needs root.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

DB=jcredo; DBUSER=jcredo; DBPASS=jcredo
MY_PORT=${MY_PORT:-3306}

apt-get update -q
apt-get install -y -q postgresql mariadb-server mariadb-client

# ---- PostgreSQL: the newest installed major version, cluster "main" ----
PG_VER=$(ls /usr/lib/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h | awk '{print $1, $2}' | grep -qx "$PG_VER main"; then
  pg_createcluster "$PG_VER" main
fi
PG_PORT=$(pg_lsclusters -h | awk -v v="$PG_VER" '$1 == v && $2 == "main" {print $3}')
mkdir -p "/etc/postgresql/$PG_VER/main/conf.d"
echo "listen_addresses = '127.0.0.1'" > "/etc/postgresql/$PG_VER/main/conf.d/90-jcredo.conf"
if ! pg_ctlcluster "$PG_VER" main status > /dev/null 2>&1; then
  pg_ctlcluster "$PG_VER" main start
fi
for i in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p "$PG_PORT" && break
  sleep 1
done
pg_isready -h 127.0.0.1 -p "$PG_PORT"
pgsql() { runuser -u postgres -- psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(pgsql -c "SELECT 1 FROM pg_roles WHERE rolname = '$DBUSER'")" != 1 ]; then
  pgsql -c "CREATE ROLE $DBUSER LOGIN PASSWORD '$DBPASS'"
fi
if [ "$(pgsql -c "SELECT 1 FROM pg_database WHERE datname = '$DB'")" != 1 ]; then
  pgsql -c "CREATE DATABASE $DB OWNER $DBUSER"
fi

# ---- MariaDB ----
cat > /etc/mysql/mariadb.conf.d/90-jcredo.cnf <<EOF
[mysqld]
bind-address = 127.0.0.1
port = $MY_PORT
EOF
if ! mariadb-admin ping > /dev/null 2>&1; then
  # policy-rc.d may forbid invoke-rc.d; the init script itself does not ask it.
  /etc/init.d/mariadb start
fi
for i in $(seq 1 30); do
  mariadb-admin ping > /dev/null 2>&1 && break
  sleep 1
done
mariadb-admin ping
mariadb -uroot <<EOF
CREATE DATABASE IF NOT EXISTS $DB;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1' IDENTIFIED BY '$DBPASS';
GRANT ALL PRIVILEGES ON $DB.* TO '$DBUSER'@'localhost';
GRANT ALL PRIVILEGES ON $DB.* TO '$DBUSER'@'127.0.0.1';
FLUSH PRIVILEGES;
EOF

# ---- check the logins over TCP and print the URLs as the tests read them ----
PGPASSWORD=$DBPASS psql -h 127.0.0.1 -p "$PG_PORT" -U "$DBUSER" -d "$DB" -qtAc "SELECT 'postgresql ok: ' || version()"
mariadb -h 127.0.0.1 -P "$MY_PORT" -u "$DBUSER" -p"$DBPASS" "$DB" -NBe "SELECT CONCAT('mariadb ok: ', VERSION())"
echo "export JCREDO_TEST_POSTGRESQL_URL='jdbc:postgresql://127.0.0.1:$PG_PORT/$DB?user=$DBUSER&password=$DBPASS'"
echo "export JCREDO_TEST_MYSQL_URL='jdbc:mysql://127.0.0.1:$MY_PORT/$DB?user=$DBUSER&password=$DBPASS'"
