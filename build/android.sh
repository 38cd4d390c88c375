#!/usr/bin/env bash
# Android packaging for the Maven build, run in generate-sources with Debian's aapt (v1):
# unpacks the AARs (classes into the class folders, res for aapt), links the app's, Capacitor's and
# the libraries' resources and assets into target/resources.ap_, writes the R classes of Capacitor
# and the libraries (the app's own R.java is hand-written and pinned by res/values/public.xml), and
# tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
target=$1
capacitor=$2
root=$(pwd)
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r"

resources=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AAPT2's <id name="x"/> shorthand is unknown to aapt v1.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true
done

# androidx.core needs android:lStar (API 31), which the API 29 framework lacks: a tiny extra
# framework package declares it under its real id.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

cp -r "$capacitor/assets/." "$work/assets/"
cp -r "$root/src/main/assets/." "$work/assets/"

# The API 29 framework doesn't know the microphone and camera service types (API 30), so aapt gets
# the manifest without them; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/AndroidManifest.xml" -S "$root/src/main/res" -S "$capacitor/res" "${resources[@]}" \
  -A "$work/assets" -I "$framework" -I "$work/lstar.apk" \
  -J "$target/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$work/assets
EOF
