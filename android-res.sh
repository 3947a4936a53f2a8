#!/usr/bin/env bash
# Build glue, run by pom.xml: puts each AAR's classes on the class path (target/classes), links the
# app's, Capacitor's ($1) and the AARs' resources with Debian's aapt into R.java and a resource apk,
# and tells Robolectric where those are (com/android/tools/test_config.properties).
set -eu
cap=$1 t=$PWD/target
rm -rf "$t/aar-x" "$t/assets"
mkdir -p "$t/aar-x" "$t/assets" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=com.getcapacitor.android
[ ! -d src/main/res ] || res+=(-S src/main/res)
res+=(-S "$cap/res")
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name="x"/>, only <item type="id" name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r "$cap/assets/." "$t/assets"
[ ! -d src/main/assets ] || cp -r src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.example.xapp
PROPS
