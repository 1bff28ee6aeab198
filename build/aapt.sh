#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied into
# target/aar (their classes into target/classes or target/test-classes), then runs Debian's aapt over the
# app's resources and theirs, giving the R classes (target/generated-sources/r) and the resource apk
# (target/resources.ap_) that Robolectric reads. Skipped when nothing changed.
set -euo pipefail
base=$1 target=$2 framework=$3
aar=$target/aar stamp=$target/aapt.stamp
aars=$(ls "$aar/main" "$aar/test" 2>/dev/null)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$aars" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" \
    "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
res=(-S "$base/src/main/res") packages=()
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for f in "$aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/unpacked/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF)
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" "${assets[@]}" "${res[@]}" \
  ${extra:+--extra-packages "$extra"}
echo "$aars" > "$stamp"
