#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test-scope ones
# into target/test-classes) and runs Debian's aapt to make R and the resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  [[ $aar == $t/aar/test/* ]] && { [ -e $t/aar/main/$name.aar ] && continue; out=$t/test-classes; }
  dir=$t/aar/x/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  [ -d "$dir/res" ] && [ $out = $t/classes ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 21 --target-sdk-version 28 \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages \
  android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.transition
