#!/usr/bin/env bash
# Starts the stand-ins for the app's outside services (stubs/README.md) in the background:
# compiles stubs/java into target/stubs/classes, makes the certificate (target/stubs/keystore.p12)
# and the trust store (target/stubs/truststore.jks, password "changeit") with keytool when absent or
# when the names in stubs/hosts changed, starts the server with its output in target/stubs/stubs.log and its pid in
# target/stubs/pid, and waits until the provider port and 443 accept connections.
# Does nothing if the stand-ins already run. Port setting: STUB_PROVIDER_PORT (default 8089).
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=target/stubs
PORT="${STUB_PROVIDER_PORT:-8089}"
PASS=changeit
mkdir -p "$STATE"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
running() { [ -f "$STATE/pid" ] && grep -qs Stubs "/proc/$(cat "$STATE/pid")/cmdline"; }

if running; then
  echo "stubs already running (pid $(cat "$STATE/pid"))"
  exit 0
fi

rm -rf "$STATE/classes"
javac -d "$STATE/classes" stubs/java/*.java

# One key pair for all the HTTPS stand-ins, its SANs being the names of stubs/hosts.
NAMES=$(sed 's/#.*//' stubs/hosts | awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i != "localhost") print $i }' | sort -u)
SAN="$(printf 'dns:%s,' $NAMES)ip:127.0.0.1"
if [ ! -f "$STATE/keystore.p12" ] || [ ! -f "$STATE/truststore.jks" ] || [ "$(cat "$STATE/san" 2>/dev/null)" != "$SAN $PASS" ]; then
  rm -f "$STATE/keystore.p12" "$STATE/truststore.jks" "$STATE/stubs.crt"
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" \
    -ext "SAN=$SAN" -keystore "$STATE/keystore.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
  keytool -exportcert -rfc -alias stubs -keystore "$STATE/keystore.p12" -storetype PKCS12 \
    -storepass "$PASS" -file "$STATE/stubs.crt"
  keytool -importcert -noprompt -alias stubs -file "$STATE/stubs.crt" -keystore "$STATE/truststore.jks" \
    -storetype JKS -storepass "$PASS" > /dev/null
  echo "$SAN $PASS" > "$STATE/san"
fi

for port in "$PORT" 443; do
  if up "$port"; then echo "port $port is already in use" >&2; exit 1; fi
done

STUB_PROVIDER_PORT="$PORT" nohup java -Djava.awt.headless=true -cp "$STATE/classes" Stubs \
  stubs/data "$STATE" "$STATE/keystore.p12" "$PASS" > "$STATE/stubs.log" 2>&1 &
echo $! > "$STATE/pid"

for _ in $(seq 1 150); do
  if up "$PORT" && up 443; then
    echo "stubs started (pid $(cat "$STATE/pid")): provider http://127.0.0.1:$PORT, HTTPS on 127.0.0.1:443"
    exit 0
  fi
  if ! kill -0 "$(cat "$STATE/pid")" 2>/dev/null; then
    echo "stubs failed to start:" >&2
    cat "$STATE/stubs.log" >&2
    rm -f "$STATE/pid"
    exit 1
  fi
  sleep 0.2
done
echo "stubs did not open their ports in time; see $STATE/stubs.log" >&2
exit 1
