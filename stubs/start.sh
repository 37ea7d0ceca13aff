#!/usr/bin/env bash
# Starts stubs/StubServer.java in the background (HTTPS on $STUB_HTTPS_PORT, default 443, and HTTP on
# $STUB_HTTP_PORT, default 8080), with a fresh self-signed certificate. Idempotent: a stub already
# running from stubs/.run/stub.pid is stopped first. State goes to stubs/.run/:
#   keystore.p12 (server key), stub-cert.pem (for curl --cacert), truststore.p12 (password changeit),
#   hosts (for -Djdk.net.hosts.file), stub.log, stub.pid.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
HTTPS_PORT="${STUB_HTTPS_PORT:-443}"
HTTP_PORT="${STUB_HTTP_PORT:-8080}"

"$DIR/stop.sh"
mkdir -p "$RUN"
rm -f "$RUN/keystore.p12" "$RUN/truststore.p12" "$RUN/stub-cert.pem" "$RUN/stub.log"

KS_PASS="$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname "CN=dispatcher.example" \
  -ext SAN=dns:dispatcher.example,dns:dispatcher.vendor.example,dns:localhost \
  -keystore "$RUN/keystore.p12" -storetype PKCS12 -storepass "$KS_PASS" -keypass "$KS_PASS" >/dev/null 2>&1
keytool -exportcert -rfc -alias stub -keystore "$RUN/keystore.p12" -storetype PKCS12 -storepass "$KS_PASS" \
  -file "$RUN/stub-cert.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$RUN/stub-cert.pem" \
  -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 dispatcher.example dispatcher.vendor.example localhost" > "$RUN/hosts"

nohup java "$DIR/StubServer.java" --keystore "$RUN/keystore.p12" --storepass "$KS_PASS" --data "$DIR/data.txt" \
  --https-port "$HTTPS_PORT" --http-port "$HTTP_PORT" > "$RUN/stub.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$RUN/stub.pid"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for _ in $(seq 1 60); do
  if ! kill -0 "$PID" 2>/dev/null; then break; fi
  if grep -qs "^StubServer ready" "$RUN/stub.log" && port_open "$HTTPS_PORT" && port_open "$HTTP_PORT"; then
    echo "stub running (pid $PID): https://dispatcher.example:$HTTPS_PORT  http://localhost:$HTTP_PORT  log $RUN/stub.log"
    echo "JVM flags: -Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
    exit 0
  fi
  sleep 0.5
done

echo "stub did not come up (it exited, or was not ready within 30 s); last lines of $RUN/stub.log:" >&2
tail -n 20 "$RUN/stub.log" >&2 || true
"$DIR/stop.sh" >/dev/null 2>&1 || true
exit 1
