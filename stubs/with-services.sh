#!/usr/bin/env bash
# Stand-in for the Maven Central search and OSV services: starts StubServices.java on a free
# loopback port over HTTPS, runs the command it is given with MAVEN_OPTS pointing the trust store
# and the slimming.search.url / slimming.osv.url properties at it, stops it and exits with the
# command's status.
# Usage: stubs/with-services.sh mvn ...
set -u
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
server=
cleanup() {
  [ -n "$server" ] && kill "$server" 2>/dev/null && wait "$server" 2>/dev/null
  rm -rf "$work"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 2 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$work/server.p12" -storetype PKCS12 -storepass changeit \
  -keypass changeit >/dev/null 2>&1 || { echo "with-services: keytool failed" >&2; exit 1; }
keytool -exportcert -alias stub -keystore "$work/server.p12" -storepass changeit -rfc \
  -file "$work/server.crt" >/dev/null 2>&1
cp "$java_home/lib/security/cacerts" "$work/trust.p12"
chmod u+w "$work/trust.p12"
keytool -importcert -noprompt -alias slimming-stub -file "$work/server.crt" \
  -keystore "$work/trust.p12" -storepass changeit >/dev/null 2>&1 \
  || { echo "with-services: trust store failed" >&2; exit 1; }

java "$here/StubServices.java" "$work/server.p12" changeit "$here" "$work/port" &
server=$!
for _ in $(seq 1 100); do
  [ -s "$work/port" ] && break
  kill -0 "$server" 2>/dev/null || { echo "with-services: the stub server did not start" >&2; exit 1; }
  sleep 0.2
done
[ -s "$work/port" ] || { echo "with-services: the stub server did not start" >&2; exit 1; }
url="https://localhost:$(cat "$work/port")"

export MAVEN_OPTS="${MAVEN_OPTS:-} -Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dslimming.search.url=$url -Dslimming.osv.url=$url"
"$@"
status=$?
exit $status
