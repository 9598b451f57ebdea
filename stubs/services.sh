#!/usr/bin/env bash
# Installs what is missing and starts, once, the stand-ins that the program and its tests talk to,
# all on 127.0.0.1 as application.properties names them:
#   MariaDB (3306): databases farm, bigdata and hbase (the HBase stand-in's tables), user hn
#   Redis (7001): a one-node cluster holding every slot
#   SMTP sink (2525): Python's smtpd debugging server, prints each mail to /tmp/hn-smtp.log
#   provincial platform stand-in (18080): stubs.ProvincePlatform, logs to /tmp/hn-platform.log
set -eu
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."

need=""
command -v mariadbd >/dev/null || need="$need mariadb-server"
command -v redis-server >/dev/null || need="$need redis-server"
command -v python3 >/dev/null || need="$need python3"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 60); do listening "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }

listening 3306 || service mariadb start
wait_for 3306
for f in src/main/resources/schema-farm.sql src/main/resources/schema-bigdata.sql stubs/hbase.sql; do mysql < "$f"; done
mysql -e "create user if not exists 'hn'@'%' identified by 'hn';
  grant all on farm.* to 'hn'@'%'; grant all on bigdata.* to 'hn'@'%'; grant all on hbase.* to 'hn'@'%';"

if ! listening 7001; then
  mkdir -p /var/lib/hn-redis
  redis-server --port 7001 --bind 127.0.0.1 --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
    --dir /var/lib/hn-redis --cluster-config-file nodes-7001.conf --save '' --appendonly no --daemonize yes
  wait_for 7001
fi
redis-cli -p 7001 cluster info | grep -q 'cluster_slots_assigned:16384' || redis-cli -p 7001 cluster addslotsrange 0 16383
for _ in $(seq 30); do redis-cli -p 7001 cluster info | grep -q 'cluster_state:ok' && break; sleep 1; done

if ! listening 2525; then
  nohup python3 -W ignore -m smtpd -n -c DebuggingServer 127.0.0.1:2525 > /tmp/hn-smtp.log 2>&1 &
  wait_for 2525
fi

if ! listening 18080; then
  [ -f target/hn-province.jar ] || mvn -q -B -DskipTests package
  nohup java -Dloader.main=stubs.ProvincePlatform -jar target/hn-province.jar 18080 hn-access hn-secret > /tmp/hn-platform.log 2>&1 &
  wait_for 18080
fi
echo "stand-ins up: mariadb 3306, redis cluster 7001, smtp 2525, platform 18080"
