#!/usr/bin/env bash
# Prepares the Android side of the Maven build: unpacks the AARs, merges their manifests into the app's,
# runs aapt (resources.ap_ and R.java for the app and each AAR package) and points Robolectric at the result.
# Usage: android-prepare.sh <project dir> <build dir> <app package>
set -euo pipefail
export LC_ALL=C
base=$1; out=$2; pkg=$3
aars=$out/aars; classes=$out/classes; gen=$out/generated-sources/aapt
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$classes" "$gen"

for f in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$classes"; done
  if [ -d "$d/res/values" ]; then
    # aapt v1 fix-ups for newer AAR resources
    find "$d/res" -path '*/values*/*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    if [ -f "$d/R.txt" ]; then
      have=$(cat "$d"/res/values*/*.xml | grep -oE '(type="id" name|<item name)="[^"]+"' | sed -E 's/.*="([^"]+)"/\1/' | sort -u || true)
      { echo '<resources>'
        awk '$1=="int" && $2=="id" {print $3}' "$d/R.txt" | sort -u | comm -23 - <(echo "$have") | sed 's#.*#<item type="id" name="&"/>#'
        echo '</resources>'; } > "$d/res/values/zz_ids_from_r_txt.xml"
    fi
  fi
done
find "$classes" -name module-info.class -delete

manifests=()
for d in "$aars"/*/; do [ -f "$d/AndroidManifest.xml" ] && manifests+=("$d/AndroidManifest.xml"); done
java "$base/tools/ManifestMerge.java" "$out/AndroidManifest.xml" "$base/src/main/AndroidManifest.xml" "${manifests[@]}"

res=(-S "$base/src/main/res"); extra=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then extra+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra+=(jp.ne.gallenor.lib)
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
echo "android_resource_apk=$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
