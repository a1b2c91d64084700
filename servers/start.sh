#!/usr/bin/env bash
# Installs and starts what the loader's targets and tests need, all on 127.0.0.1:
#   MariaDB (Debian's package) on 3306, a Kafka broker (one KRaft node, Maven Central) on 9092,
#   a Cassandra server (Maven Central) on 9042, and the stand-ins of stubs/: HTTP on 8089, and the
#   MySQL-protocol relay to MariaDB on 1521 (the examples' localhost:1521/xe).
# Each one already answering is left as it is. The PIDs of those started go to $SERVERS_DIR/*.pid.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${SERVERS_DIR:-/tmp/ddsloader-servers}
mkdir -p "$run"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
await() { # port name seconds
  for _ in $(seq "$3"); do up "$1" && return 0; sleep 1; done
  echo "$2 did not open port $1; its log: $run/$2.log" >&2; exit 1
}

# MariaDB: the databases and accounts that the code and the tests name (root takes both passwords
# that the code gives it: test.grouped.DbserviceTest's and Dbservice's)
if ! command -v mysqld_safe >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
  mysqld_safe --user=mysql >"$run/mariadb.log" 2>&1 &
  for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS test;
CREATE DATABASE IF NOT EXISTS ddsloader_test;
CREATE DATABASE IF NOT EXISTS xe;
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<local-db-password>')
  OR mysql_native_password USING PASSWORD('db-password-placeholder');
CREATE USER IF NOT EXISTS ddsloader@localhost IDENTIFIED BY 'ddsloader';
GRANT ALL ON ddsloader_test.* TO ddsloader@localhost;
GRANT ALL ON test.* TO ddsloader@localhost;
GRANT ALL ON xe.* TO ddsloader@localhost;
SQL

# Kafka broker
if ! up 9092; then
  [ -s "$run/kafka-cp.txt" ] || (cd "$here/kafka" && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$run/kafka-cp.txt")
  cp=$(cat "$run/kafka-cp.txt")
  cat >"$run/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
log.dirs=$run/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  if [ ! -f "$run/kafka-data/meta.properties" ]; then
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$run/server.properties" >/dev/null
  fi
  java -Xmx512m -cp "$cp" kafka.Kafka "$run/server.properties" >"$run/kafka.log" 2>&1 &
  echo $! >"$run/kafka.pid"
fi

# Cassandra server
if ! up 9042; then
  [ -d "$run/cassandra-lib" ] || (cd "$here/cassandra" && mvn -q -B dependency:copy-dependencies -DoutputDirectory="$run/cassandra-lib")
  cat >"$run/cassandra.yaml" <<YAML
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
endpoint_snitch: SimpleSnitch
commitlog_sync: periodic
commitlog_sync_period: 10000ms
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
YAML
  cat >"$run/logback.xml" <<XML
<configuration>
  <appender name="FILE" class="ch.qos.logback.core.FileAppender">
    <file>$run/cassandra.log</file>
    <encoder><pattern>%d %-5level %logger{20} - %msg%n</pattern></encoder>
  </appender>
  <root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
XML
  java --add-exports=java.base/jdk.internal.misc=ALL-UNNAMED --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED \
    --add-exports=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED \
    --add-opens=java.base/sun.nio.ch=ALL-UNNAMED -Xmx1g \
    -Dcassandra.config="file://$run/cassandra.yaml" -Dcassandra.storagedir="$run/cassandra-data" \
    -Dlogback.configurationFile="$run/logback.xml" -Dcassandra-foreground=yes \
    -cp "$run/cassandra-lib/*" org.apache.cassandra.service.CassandraDaemon >"$run/cassandra.out" 2>&1 &
  echo $! >"$run/cassandra.pid"
fi

# HTTP stand-in (licence server and REST endpoint)
if ! up 8089; then
  java "$here/../stubs/HttpStandIn.java" 8089 >"$run/stand-in.log" 2>&1 &
  echo $! >"$run/stand-in.pid"
fi

# MySQL-protocol relay (the examples' database server at localhost:1521/xe)
if ! up 1521; then
  java "$here/../stubs/MysqlRelayStandIn.java" 1521 3306 >"$run/relay.log" 2>&1 &
  echo $! >"$run/relay.pid"
fi

await 9092 kafka 90
await 9042 cassandra 180
await 8089 stand-in 60
await 1521 relay 60
echo "MariaDB 3306, Kafka 9092, Cassandra 9042, the HTTP stand-in 8089 and the relay 1521 are up on 127.0.0.1"
