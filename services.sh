#!/bin/sh
# Makes Redis and MariaDB answer on 127.0.0.1 (installing and starting them only where they don't),
# then creates the database and loads 001_extend/config/schema.sql and seed.redis.
set -e
cd "$(dirname "$0")/001_extend/config"

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
	command -v redis-server >/dev/null || { apt-get update -q && apt-get install -y -q redis-server; }
	redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
fi

if ! mysqladmin -h127.0.0.1 -uroot ping >/dev/null 2>&1; then
	if ! command -v mariadbd >/dev/null; then
		apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
	fi
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
	for i in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
	# a fresh install lets root in by socket only; the programs log in over TCP with an empty password
	mysql -uroot -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR unix_socket"
fi
for i in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done

mysql -h127.0.0.1 -uroot < schema.sql
redis-cli -h 127.0.0.1 < seed.redis >/dev/null
