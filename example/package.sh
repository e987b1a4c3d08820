#!/usr/bin/env bash
# Merges the library's manifest into the example host's and packages it with aapt, so that
# Robolectric runs the host as the system would: bash example/package.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")"
out="$1/example"; mkdir -p "$out" "$1/test-classes/com/android/tools"
lib=../005_android/src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' AndroidManifest.xml)
awk -v lib="$lib" -v pkg="$pkg" '
  BEGIN { while ((getline l < lib) > 0) {
      gsub(/\$\{applicationId\}/, pkg, l)
      if (l ~ /<uses-permission/) perms = perms l "\n"
      else if (l ~ /<\/application>/) inapp = 0
      else if (inapp) acts = acts l "\n"
      else if (l ~ /<application>/) inapp = 1
      else if (l ~ /<instrumentation/) ins = 1
      if (ins) { instr = instr l "\n"; if (l ~ /\/>/) ins = 0 } } }
  /<application/ { printf "%s", perms }
  /<\/application>/ { printf "%s", acts }
  { print }
  /<\/application>/ { printf "%s", instr }' AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f --non-constant-id -M "$out/AndroidManifest.xml" -S res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$1/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
P
