#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aar (their classes go to target/classes, so javac
# and Surefire see them), then makes R and the resource apk with aapt, and builds the native stand-in:
# android-resources.sh <app package> <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/res"
packages=com.zalrevio.library_webview
res=()
for aar in "$t"/aar/*.aar; do
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$2" -J "$t/generated-sources/r" -F "$t/res/resources.ap_" --extra-packages "$packages"
# the stand-in for the native panorama stitcher, for this machine's JVM (see build/panorama-stitch.c)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libmysoft-opencv-stitch.so" build/panorama-stitch.c
