#!/usr/bin/env bash
# Lays out the sources the compilers see (src/main/java + stubs/main, src/test/java + stubs/test, less
# excluded-sources.txt), unzips AARs,
# normalizes their res for aapt1, merges manifests, generates R.java (app + library packages) and a resources
# APK for Robolectric, from src/main/res plus the res/ of every unpacked AAR, with Debian's aapt (aapt1).
# Usage: tools/android-prep.sh <basedir> <builddir>   (run by maven-antrun-plugin in generate-sources)
set -euo pipefail
shopt -s nullglob
BASE=$1; OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aar/main
GEN=$OUT/generated-sources/r
RESOUT=$OUT/android
SRC=$OUT/build-src
TESTSRC=$OUT/build-test-src
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$RESOUT" "$SRC" "$TESTSRC"; mkdir -p "$GEN" "$RESOUT" "$OUT/aar-classes" "$SRC" "$TESTSRC"

# --- the source sets: every file of the roots but the .N parts and excluded-sources.txt ---
python3 "$BASE/tools/source-set.py" "$BASE" "$SRC" src/main/java stubs/main
python3 "$BASE/tools/source-set.py" "$BASE" "$TESTSRC" src/test/java stubs/test

# --- unzip each AAR into aar/main/<file-name>/, its classes into aar-classes/ ---
xzip() { # xzip <zip> <dest>
  local rc=0; unzip -qqo "$1" -d "$2" >/dev/null || rc=$?
  [ $rc = 0 ] || [ $rc = 11 ] || return $rc
}
for f in "$OUT/aar/main-files"/*.aar; do
  d=$AARS/$(basename "$f" .aar); mkdir -p "$AARS"
  mark=$OUT/aar-classes/.from-$(basename "$f")
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ] || [ ! -f "$mark" ]; then
    rm -rf "$d"; xzip "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && xzip "$j" "$OUT/aar-classes"  # keep META-INF: *.kotlin_module is how kotlinc finds top-level functions
    done
    touch "$mark"
  fi
done
mkdir -p "$OUT/aar-test-classes"
for f in "$OUT/aar/test-files"/*.aar; do
  d=$OUT/aar/test/$(basename "$f" .aar)
  mark=$OUT/aar-test-classes/.from-$(basename "$f")
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ] || [ ! -f "$mark" ]; then
    rm -rf "$d"; mkdir -p "$d"; xzip "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && xzip "$j" "$OUT/aar-test-classes"; done
    touch "$mark"
  fi
done
# the class output starts from the AARs' classes alone: no class of an earlier compile outlives its source
rm -rf "$OUT/classes" "$OUT/test-classes"; cp -al "$OUT/aar-classes" "$OUT/classes"; cp -al "$OUT/aar-test-classes" "$OUT/test-classes"

LIB_RES=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then LIB_RES+=("$d/res"); fi
done
python3 "$BASE/tools/normalize-res.py" "$OUT/android/lib-res" "${LIB_RES[@]}"
RES_ARGS=(-S "$BASE/src/main/res")
for d in "$OUT"/android/lib-res/*/; do RES_ARGS+=(-S "${d%/}"); done
PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # the project holds its own R for these packages (ids kept through res/values/public.xml)
    case "$p" in androidx.cardview|androidx.lifecycle.runtime|services.cabcard.bluetooth|"") continue;; esac
    PKGS+=("$p=$d/R.txt")
  fi
done
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs"

python3 "$BASE/tools/merge-manifest.py" "$BASE/src/main/AndroidManifest.xml" "$RESOUT/AndroidManifest.xml" "$AARS"/*/AndroidManifest.xml
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  --min-sdk-version 24 --target-sdk-version 34 \
  -M "$RESOUT/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -J "$GEN" \
  --output-text-symbols "$RESOUT" \
  -F "$RESOUT/resources.ap_"
python3 "$BASE/tools/lib-r.py" "$RESOUT/R.txt" "$GEN" "${PKGS[@]}"
echo "aapt: wrote $RESOUT/resources.ap_ and $(find "$GEN" -name R.java | wc -l) R.java files"
