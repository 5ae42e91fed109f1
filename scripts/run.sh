#!/usr/bin/env bash
# Starts the program as it runs in production, against the stand-in sites of stubs/: PostgreSQL with
# the schema, the stand-in sites on port ${STUB_PORT:-18080}, then Camel's Spring Main reaching the
# sites through the JVM's proxy settings. Ctrl+C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-18080}
scripts/db.sh
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/SiteStub.java "$port" > target/sites.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
java ${JAVA_OPTS:-} -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
	org.apache.camel.spring.Main "$@"
