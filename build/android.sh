#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar, puts their classes into
# TARGET/classes, and runs Debian's aapt over the app's and the libraries' resources: R.java for
# each package into TARGET/generated-sources/r, the compiled resources into TARGET/resources.ap_
# (Robolectric loads them).
# Usage: android.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # The test monitor goes on the test class path alone (see surefire's configuration).
    if [ "$(basename "$dir")" != test-monitor ] && [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
