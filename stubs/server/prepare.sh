#!/usr/bin/env bash
# Stand-in server, build step: makes target/stand-in/ once (again when stubs/hosts changes):
#   server.p12  the server's key and self-signed certificate for every host in stubs/hosts (password "standin")
#   trust.p12   that certificate alone: the trust store surefire passes as javax.net.ssl.trustStore
set -euo pipefail
cd "$(dirname "$0")/../.."
out=${1:-target}/stand-in
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ] || [ stubs/hosts -nt "$out/trust.p12" ]; then
    rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
    san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts),ip:127.0.0.1
    kt="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
    "$kt" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -alias standin \
        -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" -ext BC=ca:true >/dev/null 2>&1
    "$kt" -exportcert -keystore "$out/server.p12" -storepass standin -alias standin -file "$out/server.crt" >/dev/null 2>&1
    "$kt" -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass standin -alias standin \
        -file "$out/server.crt" >/dev/null 2>&1
fi
