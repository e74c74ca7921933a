#!/usr/bin/env bash
# Run by the Maven build from target/ (pom.xml, generate-sources): unpacks the AARs that the
# dependency plugin copied to aars/, puts their classes into classes/, and lets aapt package the
# app's manifest, resources and assets (resources.ap_, read by Robolectric) and make the R classes
# that the AARs' own code reads. The app's R.java is the one in src/main/java.
# Arguments: the project folder and the framework-res.apk that aapt links against.
set -euo pipefail
base=$1 framework=$2
rm -rf aar generated-sources/r
mkdir -p classes generated-sources/r
res=() pkgs=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "../../$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd classes && jar xf "../$j"); fi
    done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        # aapt (v1) reads no <id> tag and links against a framework without android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf classes/META-INF/MANIFEST.MF
extra=()
if [ -n "$pkgs" ]; then extra=(--extra-packages "${pkgs#:}"); fi
if [ -d "$base/src/main/assets" ]; then extra+=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J generated-sources/r "${extra[@]}" -F resources.ap_
rm -f generated-sources/r/com/cymenix/app/R.java
