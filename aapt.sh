#!/bin/bash
# Run by the build in target/: puts the AARs' classes on the class paths, then aapt makes R
# (the app's and each support library's) and the resources apk that Robolectric reads.
# $1: the project folder; $2: framework-res.apk
set -e
mkdir -p classes test-classes generated-sources/r
res=()
pkgs=()
for a in aar/*.aar aar-test/*.aar; do
    d=${a%.aar}
    mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$a")")
    case $a in aar-test/*) out=test-classes ;; *) out=classes ;; esac
    (cd "$out" && jar xf "../$d/classes.jar")
    if [ "$out" = classes ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -I "$2" -M "$1/src/main/AndroidManifest.xml" \
    -S "$1/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J generated-sources/r -F zedmusic.ap_
