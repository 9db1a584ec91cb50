#!/usr/bin/env bash
# Stand-in for the bus's Oracle database: installs MariaDB from Debian's packages when it is
# missing, starts it without systemd, and creates the ATTIP_Core database and the project's user
# from the connection settings in stubs/jndi/root/jdbc/ATTIP.properties. Run as root.
# Load the procedures afterwards (see the README), or let the tests load them.
set -euo pipefail
settings="$(cd "$(dirname "$0")" && pwd)/jndi/root/jdbc/ATTIP.properties"
setting() { sed -n "s/^$1=//p" "$settings"; }
address=$(setting url | sed -E 's#^jdbc:mariadb://([^/]*)/.*#\1#')
port=${address##*:}
user=$(setting user)
password=$(setting password)

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
printf '[mariadbd]\nbind-address=127.0.0.1\nport=%s\n' "$port" >/etc/mysql/mariadb.conf.d/99-attip.cnf
if ! mariadb-admin ping --silent 2>/dev/null; then
  service mariadb start
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS ATTIP_Core;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON ATTIP_Core.* TO '$user'@'localhost';
SQL
