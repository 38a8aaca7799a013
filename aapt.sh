#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt: unpacks the AARs that Maven copied to target/aar
# (their classes into target/classes), runs aapt on the app's, Capacitor's and the AARs' resources and
# tells Robolectric where the result is. Run by Maven (exec-maven-plugin) in generate-sources.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=()
mkdir -p target/classes target/assets target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd target/classes && jar xf "$OLDPWD/$j"); done
  [ -d "$d/res" ] || continue
  # aapt1 knows neither android:lStar (API 31) nor the <id name="x"/> shorthand
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. $cap/assets/. target/assets/
IFS=:
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 23 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A target/assets --custom-package com.getcapacitor.android --extra-packages "${pkgs[*]}" \
  -J target/generated-sources/r -F target/resources.ap_
unset IFS
# Put back the styleable index of the attribute dropped above, where androidx.core's code reads it
grep -rl 'ColorStateListItem_lStar' target/generated-sources/r | xargs sed -i \
  's/\(.*\)ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1ColorStateListItem_android_lStar=\2;/'
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_custom_package=com.zentera.app
EOP
