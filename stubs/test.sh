#!/usr/bin/env bash
# The project's single test command: makes sure the hosts the tests need are up (PostgreSQL and MariaDB as
# the repository database, a real OpenSearch as the search engine, see stubs/opensearch), then runs
# `mvn -B verify` at the repo root. Extra arguments go to Maven; exits with Maven's exit code.
set -euo pipefail
cd "$(dirname "$0")/.."

# PostgreSQL: user postgres over TCP 127.0.0.1:5432 without a password.
if ! command -v pg_ctlcluster >/dev/null || ! command -v psql >/dev/null; then
  apt-get update && apt-get install -y postgresql
fi
PG_VERSION="$(ls /etc/postgresql | sort -V | tail -n 1)"
pg_isready -q -h 127.0.0.1 || pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main start
for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
if ! psql -h 127.0.0.1 -U postgres -w -Atc 'select 1' >/dev/null 2>&1; then
  HBA="/etc/postgresql/$PG_VERSION/main/pg_hba.conf"
  sed -i '1i host all postgres 127.0.0.1/32 trust' "$HBA"
  pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main reload
fi
psql -h 127.0.0.1 -U postgres -w -Atc 'select 1' >/dev/null

# MariaDB: user root with an empty password over TCP 127.0.0.1:3306.
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update && apt-get install -y mariadb-server
fi
if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
fi
for _ in $(seq 60); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
if ! mariadb -h 127.0.0.1 -P 3306 --protocol=TCP -uroot -e 'select 1' >/dev/null 2>&1; then
  mariadb -uroot -e "CREATE USER IF NOT EXISTS 'root'@'127.0.0.1'; ALTER USER 'root'@'127.0.0.1' IDENTIFIED BY '';
    GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;"
fi
mariadb -h 127.0.0.1 -P 3306 --protocol=TCP -uroot -e 'select 1' >/dev/null

# OpenSearch on 127.0.0.1:9200 and the text-content stand-in on 127.0.0.1:8081, serving the folder that the
# program's tests write into; each is stopped on exit only if started here.
cleanup=""
trap 'eval "$cleanup"' EXIT
if ! curl -s -o /dev/null http://127.0.0.1:9200; then
  bash stubs/opensearch/opensearch.sh start
  cleanup="bash stubs/opensearch/opensearch.sh stop; $cleanup"
fi
if ! curl -s -o /dev/null http://127.0.0.1:8081/; then
  mkdir -p batch-indexing/target/text-content
  java stubs/text-content/TextContentServer.java --port 8081 --context /alfresco --secret secret \
    --dir batch-indexing/target/text-content > /dev/null 2>&1 &
  cleanup="kill $!; $cleanup"
  for _ in $(seq 30); do curl -s -o /dev/null http://127.0.0.1:8081/ && break; sleep 1; done
fi

# The build and its tests.
rc=0
mvn -B verify "$@" || rc=$?
exit "$rc"
