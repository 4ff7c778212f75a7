#!/usr/bin/env bash
# Build step run by Maven in generate-sources. It unpacks the AARs that the dependency plugin
# copied to target/aars, puts their classes into target/classes (so both class paths hold them),
# then lets Debian's aapt make R for the app and each library package, and the resource package
# (target/app.ap_) that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$1"
top=$PWD
t=$top/target
rm -rf "$t/aars-unpacked" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aars-unpacked" "$t/generated-sources/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d=$t/aars-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j" && rm -rf META-INF); fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/assets/"; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.meldania.powermanagerpro
CONFIG
