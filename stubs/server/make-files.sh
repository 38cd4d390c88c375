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
  keytool -exportcert -keystore "$out/server.p12" -storepass talrerix -alias server -file "$out/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$out/trust.jks" -storepass talrerix -alias server -file "$out/server.crt" >/dev/null 2>&1
fi
# The packages the server offers, signed with the release key by Debian's apksigner (v1 to v3):
# the release, app.talrerix.mobile 3.0 with version code 344 (Robolectric is told that the installed
# app has that signer), and a package of another app under a release-like name.
[ -f "$out/release.p12" ] || keytool -genkeypair -keystore "$out/release.p12" -storetype PKCS12 \
  -storepass talrerix -alias release -keyalg RSA -keysize 2048 -dname CN=TALRERIX -validity 3650 >/dev/null 2>&1
for package in app.talrerix.mobile:344:talrerix-3.0-344 app.talrerix.other:1:talrerix-other-1; do
  IFS=: read -r name code file <<< "$package"
  [ -f "$out/$file.apk" ] && continue
  mkdir -p "$out/$file"
  cat > "$out/$file/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$name" android:versionCode="$code" android:versionName="3.0">
    <application android:label="TALRERIX" />
</manifest>
XML
  aapt package -f -M "$out/$file/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/$file/unsigned.apk"
  apksigner sign --ks "$out/release.p12" --ks-pass pass:talrerix --ks-key-alias release \
    --v4-signing-enabled false --out "$out/$file.apk" "$out/$file/unsigned.apk"
done
