#!/usr/bin/env bash
# Resources for the build (run by the pom in target/): unpacks each AAR's classes.jar and res,
# compiles the app's and the AARs' res with Debian's aapt2 against Debian's framework-res.apk,
# and links them into R.java (the app's package and each AAR's) and the resource apk Robolectric reads.
# Usage: resources.sh BASEDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 framework=$2
for d in aar aar-test; do
  for f in "$d"/*.aar; do
    [ -e "$f" ] || continue
    x=${f%.aar}; rm -rf "$x"; mkdir -p "$x"
    (cd "$x" && jar xf "../$(basename "$f")" classes.jar res AndroidManifest.xml)
  done
done
rm -rf res-flat generated-sources/r; mkdir -p res-flat generated-sources/r
overlays=() packages=()
for x in aar/*/; do
  x=${x%/}
  packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml")")
  if [ -d "$x/res" ]; then
    aapt2 compile --dir "$x/res" -o "res-flat/$(basename "$x").zip"
    overlays+=(-R "res-flat/$(basename "$x").zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o res-flat/app.zip
aapt2 link -o resources.ap_ -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R res-flat/app.zip \
  --java generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
