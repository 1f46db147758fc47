#!/bin/bash
# Puts the AARs' classes on Maven's class paths and makes the library R classes and the
# resource apk with Debian's aapt (NOTES: Toolchain). Arguments: target dir, framework-res.apk.
set -euo pipefail
target="$1"; framework="$2"
cd "$(dirname "$0")/.."
work="$target/aar-work"; gen="$target/generated-sources/r"
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

extract() { # aar, classes dir
  local aar="$1" out="$2" dir="$work/$(basename "$1" .aar)"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # 11: a jar that holds nothing but its manifest
    [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out" || [ $? -eq 11 ]; }
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do extract "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || extract "$aar" "$target/test-classes"
done

# Library resources, rewritten where Debian's aapt can't read them.
res_args=(); packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="lStar" format="float"/>#g' \
      -e 's#android:lStar=#app:lStar=#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# API 29's framework-res has no android:dataExtractionRules (API 31): aapt gets the manifest without it.
mkdir -p "$work/manifest"
grep -v 'android:dataExtractionRules=' src/main/AndroidManifest.xml > "$work/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$work/manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# The app's own R.java is hand-written: check that aapt gave each of its ids the same number.
grep -oE 'int [a-zA-Z_]+ = 0x[0-9a-f]+' src/main/java/com/soldelor/R.java | while read -r _ name _ id; do
  grep -q "int $name=$id;" "$gen/com/soldelor/R.java" || { echo "R.java: $name is not $id in the resource apk" >&2; exit 1; }
done
rm "$gen/com/soldelor/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/manifest/AndroidManifest.xml
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.soldelor
PROPS
