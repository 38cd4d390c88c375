#!/usr/bin/env bash
# Files for the server replacement, made at build time (never committed): a TLS key and certificate
# for demo-origin.example, a trust store holding that certificate, a hosts file that maps the name to
# this machine, and the update package it serves.
set -euo pipefail
out=$1/server
mkdir -p "$out"
[ -f "$out/hosts" ] || printf '127.0.0.1 demo-origin.example\n127.0.0.1 localhost\n' > "$out/hosts"
if [ ! -f "$out/server.p12" ]; then
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass talrerix -alias server \
    -keyalg EC -dname CN=demo-origin.example -ext SAN=dns:demo-origin.example -validity 3650 >/dev/null
  keytool -exportcert -keystore "$out/server.p12" -storepass talrerix -alias server -file "$out/server.crt"
  keytool -importcert -noprompt -keystore "$out/trust.jks" -storepass talrerix -alias server -file "$out/server.crt" >/dev/null
fi
