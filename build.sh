#!/usr/bin/env bash
# Run by the pom before compiling: unpacks the AARs and jars that Maven copied into target/aars
# onto the class path, links src/main/res with every AAR's res/ by Debian's aapt, writing R for
# the app and each library, and writes the settings that Robolectric's resources read.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for f in "$t"/aars/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -x 'META-INF/*' -d "$t/classes"; continue; fi
  d=$t/unpacked/$(basename "$f" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$t/classes"
  [ -d "$d/res" ] || continue
  # Debian's aapt reads <item type="id" name="x"/> where some AARs write <id name="x"/>
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.briviria.getomeds\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/classes/com/android/tools/test_config.properties"
