#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and makes R and
# the resource package that Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
  case "$aar" in */aar-test/*) out=$T/test-aar-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -s "$d/R.txt" ] && [ "$out" = $T/classes ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
# The first commit keeps its own Manifest.java; aapt's copy stays out of the build.
rm -f $T/generated-sources/r/telratec/serchatok/muri/Manifest.java
