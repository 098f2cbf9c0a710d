#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources), after copy-dependencies has put every AAR in
# target/aar-files/<scope>/<groupId>.<artifactId>.aar.
# usage: android-prep.sh <basedir> <build-dir>
# 1. copies src/main/java to target/src, less the files named in left-out.txt (kotlinc compiles target/src);
# 2. unpacks the AARs, mends their res for Debian's aapt 1, runs aapt (R.java + resources.ap_);
# 3. unpacks the AARs' classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes).
set -eu                                   # not pipefail: grep -l with no match must not abort
BASE=$1; T=$2
AAR=$T/aar; OUT=$T/android; GEN=$T/generated-sources/aapt; SRC=$T/src
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$AAR" "$OUT" "$GEN" "$SRC"; mkdir -p "$AAR" "$OUT" "$GEN" "$T/classes" "$T/test-classes"

cp -r "$BASE/src/main/java" "$SRC"
while read -r f; do
  case "$f" in ''|'#'*) continue;; esac
  rm -f "$SRC/$f"
done < "$BASE/left-out.txt"

for f in "$T"/aar-files/*/*.aar; do
  s=$(basename "$(dirname "$f")"); n=$(basename "$f" .aar)
  mkdir -p "$AAR/$s/$n"; unzip -qo "$f" -d "$AAR/$s/$n"
done
for r in "$AAR"/*/*/res; do
  [ -d "$r" ] || continue
  grep -rl '<id name=' --include='*.xml' "$r" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
  find "$r" -mindepth 1 -maxdepth 1 -type d ! -name 'layout-v*' -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)$' -exec rm -rf {} +
  grep -rl 'android:lStar' "$r" | xargs -r sed -i '/android:lStar/d'
done

# aapt 1 knows the attributes of API 29 only: newer manifest attributes are dropped from its copy
sed -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig|foregroundServiceType)="[^"]*"//g' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
RES=(-S "$BASE/src/main/res"); PKGS=()
for d in "$AAR"/compile/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

unpack() { for j in "$1"classes.jar "$1"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; true; }
for d in "$AAR"/compile/*/; do unpack "$d" "$T/classes"; done
for d in "$AAR"/test/*/; do [ -d "$d" ] && unpack "$d" "$T/test-classes"; done
echo "android-prep: $(( ${#RES[@]} / 2 )) res dirs, R.java for ${#PKGS[@]} library packages"
