#!/usr/bin/env bash
# README's start: brings up the zone host stand-in (stubs/zonehost) on 127.0.0.1:443, runs the Start
# harness on a file of calls (start-example.txt by default) with its JVM pointed at the stand-in by a
# hosts file and a trust store, then takes the stand-in down by its process id.
set -euo pipefail
cd "$(dirname "$0")"
calls=${1:-start-example.txt}
dir=$PWD/target/zonehost
mkdir -p "$dir"
# the zone hosts, as DrzZone names them
hosts=$(sed -n 's/^ *[A-Z_]*("\([^"]*\)")[,;]$/\1/p' src/main/java/valmeMex/valmeMex/generic/DrzZone.java)
san=$(printf 'DNS:%s,' $hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 1 -subj /CN=zonehost -addext "subjectAltName=${san%,}" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/trust.p12"
keytool -importcert -noprompt -alias zonehost -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
    -storetype PKCS12 -storepass zonehost >/dev/null 2>&1
printf '127.0.0.1 localhost %s\n' "$(echo $hosts)" > "$dir/hosts"

python3 stubs/zonehost/zonehost.py "$dir/cert.pem" "$dir/key.pem" &
pid=$!
trap 'kill $pid' EXIT
mvn -q test -Dtest=Start -Dcalls="$calls" -Dstart.jvm="-Djdk.net.hosts.file=$dir/hosts \
-Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=zonehost"
