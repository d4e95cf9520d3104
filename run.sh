#!/usr/bin/env bash
# ./run.sh test: builds the app and runs all its tests.
# ./run.sh start: starts the app under Robolectric, prints the server list screen and writes its
# picture to target/server-list.png.
# Either way the stub API server (stubs/server) runs beside it, as its own process, until the end.
set -euo pipefail
cd "$(dirname "$0")"
api_port=${API_PORT:-18443}
speed_port=${SPEED_TEST_PORT:-18080}
mkdir -p target
if [ ! -f target/trust.p12 ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 \
    -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore target/api.p12 -storepass changeit
  keytool -exportcert -alias api -keystore target/api.p12 -storepass changeit -file target/api.cer
  keytool -importcert -noprompt -alias api -file target/api.cer -storetype PKCS12 \
    -keystore target/trust.p12 -storepass changeit
fi
java stubs/server/ApiServer.java target/api.p12 changeit "$api_port" "$speed_port" stubs/server/servers.jsonl &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$api_port") 2>/dev/null; do
  kill -0 $server
  sleep 0.2
done
export VPN_SERVER_LINK="https://127.0.0.1:$api_port/"
case "${1:-test}" in
  test) mvn -B test "${@:2}" ;;
  start) mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false ;;
  *) echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
