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
    -keyalg EC -dname CN=demo-origin.example -ext SAN=dns:demo-origin.example -validity 3650 >/dev/null 2>&1
  keytool -exportcert -keystore "$out/server.p12" -storepass talrerix -alias server -file "$out/server.crt"
  keytool -importcert -noprompt -keystore "$out/trust.jks" -storepass talrerix -alias server -file "$out/server.crt" >/dev/null
fi
# The release the server offers: app.talrerix.mobile 3.0 with version code 344, signed with the
# release key by Debian's apksigner (v1 to v3; Robolectric is told the installed app has that signer).
if [ ! -f "$out/talrerix-3.0-344.apk" ]; then
  mkdir -p "$out/update"
  cat > "$out/update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="app.talrerix.mobile" android:versionCode="344" android:versionName="3.0">
    <application android:label="TALRERIX" />
</manifest>
XML
  aapt package -f -M "$out/update/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/update/unsigned.apk"
  keytool -genkeypair -keystore "$out/release.p12" -storetype PKCS12 -storepass talrerix -alias release \
    -keyalg RSA -keysize 2048 -dname CN=TALRERIX -validity 3650 >/dev/null 2>&1
  apksigner sign --ks "$out/release.p12" --ks-pass pass:talrerix --ks-key-alias release \
    --v4-signing-enabled false --out "$out/talrerix-3.0-344.apk" "$out/update/unsigned.apk"
fi
