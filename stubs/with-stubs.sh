#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server.py) on 127.0.0.1:443 under the names
# agent.velmora.example and updates.example, runs the given command with the JVM settings that
# reach them (a hosts file and a trust store, as -Dstub.argLine=... for surefire), then stops them.
# The certificate is made here at each start and never committed. Usage: with-stubs.sh CMD...
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
rm -rf "$run" && mkdir -p "$run"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=agent.velmora.example \
  -addext "subjectAltName=DNS:agent.velmora.example,DNS:updates.example" \
  -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
keytool -importcert -noprompt -storetype PKCS12 -storepass changeit -alias stub \
  -file "$run/cert.pem" -keystore "$run/trust.p12" >/dev/null 2>&1
echo "127.0.0.1 agent.velmora.example updates.example" > "$run/hosts"
python3 "$here/server.py" "$run/cert.pem" "$run/key.pem" 443 2>"$run/server.log" &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
"$@" "-Dstub.argLine=-Djdk.net.hosts.file=$run/hosts -Djavax.net.ssl.trustStore=$run/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
