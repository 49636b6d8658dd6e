#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks
# the AARs that maven-dependency-plugin listed, copies their classes next to the app's, and runs
# Debian's aapt once over the app's resources and theirs, to make R and the resources for Robolectric.
#   usage: aar.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
out=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aars" "$out/gen"
mkdir -p "$out/aars" "$out/gen" "$target/classes" "$target/test-classes/com/android/tools"

list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main=$(list "$out/main-aars.txt")
res=(-S "$base/src/main/res")
packages=()
for aar in $(list "$out/test-aars.txt"); do
  dir=$out/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  classes=$target/test-classes
  grep -qxF "$aar" <<< "$main" && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # old aapt does not know the <id name="x"/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$out/gen" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=fr.briberel.ascarconnect
EOF
