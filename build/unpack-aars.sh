#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes (test-only ones into target/test-classes) and makes R
# for the app and every AAR, with the resource apk that Robolectric reads, by one aapt call.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=()
pkgs=()
for aar in $(find $T/aars $T/test-aars -name '*.aar' | sort); do
  dir=$T/aar/$(echo "${aar#$T/}" | tr / _)
  unzip -qo "$aar" -d "$dir"
  out=$T/classes
  case $aar in $T/test-aars/*) out=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [ "$out" = $T/classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --min-sdk-version 16 --target-sdk-version 22 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/blurimage.ap_
