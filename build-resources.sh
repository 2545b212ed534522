#!/bin/bash
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar: their classes.jar
# and libs/*.jar go to target/classes, so that they are on the class path; Debian's aapt compiles
# their res/ with the app's own into R (one class for each AAR's package) and the resource apk that
# Robolectric loads.
set -e
cd target/aar
res=()
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d ../classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:)
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${res[@]}" \
    -A ../../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J ../generated-sources/r --extra-packages "$packages" -F ../resources.ap_
