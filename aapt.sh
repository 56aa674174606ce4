#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and the apklib, makes R.java for the app and for every library package,
# and the resource APK that Robolectric reads, with aapt; puts each AAR's classes.jar into the output
# folder, and copies the two ViewPagerIndicator sources the app uses out of its apklib.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
libs=target/libs
mkdir -p target/classes target/generated-sources/r target/generated-sources/viewpagerindicator/com/viewpagerindicator
res_args=(); packages=()
for zip in "$libs"/*.aar "$libs"/*.apklib; do
    dir=${zip%.*}
    [ -d "$dir" ] && [ "$dir" -nt "$zip" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$zip" -d "$dir"; }
done
for aar in "$libs"/*/; do
    if [ -f "$aar/classes.jar" ]; then (cd target/classes && unzip -qo "../../$aar/classes.jar"); fi
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    if [ -f "$aar/AndroidManifest.xml" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf target/classes/META-INF
vpi=$(ls -d "$libs"/com.viewpagerindicator.library*/ | head -n 1)
cp "$vpi"src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
   target/generated-sources/viewpagerindicator/com/viewpagerindicator/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$extra"
