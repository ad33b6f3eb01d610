#!/usr/bin/env bash
# Build step called by pom.xml (generate-sources): unpacks the AAR dependencies that Maven copied to OUT/aars,
# puts their classes.jar (and libs/*.jar) in OUT/aar-jars for the class path, merges their assets, and makes R.java
# for the app and every library package plus the resource package with Debian's aapt.
# Usage: android-resources.sh OUT BASEDIR
set -euo pipefail
out=$1; base=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/aar-jars" "$out/merged-assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-jars" "$out/merged-assets" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"
res=(); pkgs=()
for f in "$out"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$out/aar/$n"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then cp "$d/classes.jar" "$out/aar-jars/$n.jar"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then cp "$j" "$out/aar-jars/$n-$(basename "$j")"; fi; done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$out/merged-assets/"; fi
  # The old support libraries (uCrop's) add classes only: their resources have the names of AndroidX's.
  case "$n" in com.android.support.*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # aapt (v1) knows <item type="id">, not the <id> tag of newer AARs, takes no format on a framework attribute
    # and wants every id that a layout names declared before it.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    mkdir -p "$d/res/values"
    { echo '<resources>'; { grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$d/res" || true; } | sed 's/.*id\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'; echo '</resources>'; } > "$d/res/values/aar-ids.xml"
    res+=(-S "$d/res")
  fi
done
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$out/merged-assets/"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -I "$framework" \
  -A "$out/merged-assets" -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/resources.ap_"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/merged-assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.zenraro.zishi
PROPS
# The app keeps its own Manifest class with the permission that aapt would write again.
rm -f "$out/generated-sources/r/com/zenraro/zishi/Manifest.java"
