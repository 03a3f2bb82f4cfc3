#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every resolved AAR in
# target/aar/<scope>/: unpacks AAR classes onto the classpath, runs Debian's aapt (v1) over app + library res,
# and writes the file that tells Robolectric where the manifest and compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: installing aapt + android-framework-res (Debian)"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")                       # compile | runtime | test
  x="$T/aar/x/$(basename "$aar" .aar)"; unzip -qo "$aar" -d "$x"
  if [ "$scope" = test ]; then out="$T/test-classes"; else out="$T/classes"; fi
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  [ "$scope" = test ] && continue                             # e.g. androidx.test:monitor: classes only
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 / API-29 framework gaps: no <id> tag; no android:lStar (API 31) -> app attr keeps R.styleable.*_android_lStar
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res_args+=(-S "$x/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res (API 29) has no foregroundServiceType "microphone" (API 30): aapt reads a copy without it;
# Robolectric reads the real manifest.
mkdir -p "$T/aapt"; sed 's/|microphone"/"/' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
# App res is the base, library res are overlays; R.java for the app and for every library package (same ids).
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Robolectric 4.18.1 (DefaultManifestFactory) reads only these keys (+ android_custom_package); assets ride in the .ap_.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
EOF
echo "android-prep: ${#pkgs[@]} library packages, R in $T/generated-sources/r, resources in $T/app.ap_"
