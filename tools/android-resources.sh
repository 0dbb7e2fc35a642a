#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/{main,test}, puts their classes on the class
# paths (main AARs into target/classes, test-only ones into target/test-classes) and links the
# app's resources with theirs through Debian's aapt: R.java for every package, and target/app.ap_
# (resources, manifest and assets) that Robolectric loads.
set -euo pipefail
base=$1
target=$2
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for f in "$aar"/main/*.aar "$aar"/test/*.aar; do
    unzip -q -o "$f" -d "${f%.aar}"
done
for d in "$aar"/main/*/ "$aar"/test/*/; do
    [ -f "$d/classes.jar" ] || continue
    name=$(basename "$d")
    case $d in
        "$aar"/main/*) unzip -q -o "$d/classes.jar" -d "$target/classes" -x 'META-INF/*' ;;
        *) [ -d "$aar/main/$name" ] || unzip -q -o "$d/classes.jar" -d "$target/test-classes" -x 'META-INF/*' ;;
    esac
done

resources=()
packages=()
for d in "$aar"/main/*/; do
    [ -d "$d/res" ] && resources+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resources[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/app.ap_"
