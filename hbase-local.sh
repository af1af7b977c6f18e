#!/usr/bin/env bash
# A real standalone HBase 1.7.2 (HMaster in local mode: local files, embedded ZooKeeper on 2181),
# run from this project's Maven dependencies, listening on 127.0.0.1. Its files live in .hbase-local/.
#   ./hbase-local.sh start   start it in the background and wait until the master is initialized
#   ./hbase-local.sh stop    stop the server this script started, by its pid
#   ./hbase-local.sh test    start it (unless it runs), build and run the tests, then stop it
set -euo pipefail
cd "$(dirname "$0")"
dir=$PWD/.hbase-local
opens="--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED"

running() {
	[ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null
}

start() {
	if running; then
		echo "HBase is already running, pid $(cat "$dir/pid")"
		return
	fi
	mkdir -p "$dir/conf"
	mvn -q -B dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" >/dev/null
	cat > "$dir/conf/hbase-site.xml" <<XML
<configuration>
  <property><name>hbase.rootdir</name><value>file://$dir/data</value></property>
  <property><name>hbase.zookeeper.property.dataDir</name><value>$dir/zookeeper</value></property>
  <property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
  <property><name>hbase.master.info.port</name><value>-1</value></property>
  <property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
XML
	cat > "$dir/conf/log4j.properties" <<PROPS
log4j.rootLogger=INFO,console
log4j.appender.console=org.apache.log4j.ConsoleAppender
log4j.appender.console.layout=org.apache.log4j.PatternLayout
log4j.appender.console.layout.ConversionPattern=%d %p %c{2}: %m%n
PROPS
	java $opens -cp "$dir/conf:$(cat "$dir/classpath.txt")" \
		org.apache.hadoop.hbase.master.HMaster start > "$dir/hbase.log" 2>&1 &
	echo $! > "$dir/pid"
	for i in $(seq 120); do
		if grep -q "Master has completed initialization" "$dir/hbase.log"; then
			echo "HBase started, pid $(cat "$dir/pid"), log $dir/hbase.log"
			return
		fi
		if ! running; then
			tail -n 30 "$dir/hbase.log"
			echo "HBase failed to start" >&2
			exit 1
		fi
		sleep 1
	done
	stop
	echo "HBase did not initialize in 120 s, see $dir/hbase.log" >&2
	exit 1
}

stop() {
	if ! running; then
		echo "HBase is not running"
		rm -f "$dir/pid"
		return
	fi
	pid=$(cat "$dir/pid")
	kill "$pid" 2>/dev/null || true
	for i in $(seq 60); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 1
	done
	kill -9 "$pid" 2>/dev/null || true
	rm -f "$dir/pid"
	echo "HBase stopped"
}

case "${1:-}" in
start) start ;;
stop) stop ;;
test)
	if ! running; then
		start
		trap stop EXIT
	fi
	mvn -B verify
	;;
*)
	echo "usage: $0 start|stop|test" >&2
	exit 2
	;;
esac
