#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks every AAR that the dependency
# plugin copied to target/aars, puts their classes into target/classes, and runs Debian's aapt
# once over src/main/res and the AARs' res to make every R class and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar
rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res_args=(-S src/main/res)
pkgs="com.m2.motusdk:com.m2.m2frame"
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  unzip -qq -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qq -o "$lib" -d target/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt does not know the <id name="x"/> tag: write it as an id item.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # Every AAR whose code reads its own R gets one (R.txt lists what it reads).
  if [ -s "$dir/R.txt" ]; then
    pkgs="$pkgs:$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$pkgs"
