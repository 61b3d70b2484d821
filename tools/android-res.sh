#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies left in target/aars,
# put its classes on the class path (test-scope AARs on the test one) and make R for the app and
# every library package with one aapt run over all res folders.
# Usage: android-res.sh <target dir> <project dir> <framework-res.apk>
set -euo pipefail
t=$1 base=$2 framework=$3
cd "$t"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes test-classes generated-sources/r
res=() pkgs=""
for scope in compile test; do
  [ -d "aars/$scope" ] || continue
  out=classes; [ "$scope" = test ] && out=test-classes
  for a in aars/$scope/*.aar; do
    d=aar-unpacked/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # unzip exits 11 for a jar that holds nothing but META-INF
      [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    if [ "$scope" = compile ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -J generated-sources/r -F resources.ap_ --extra-packages "${pkgs#:}"
