#!/usr/bin/env bash
# Turns the AAR dependencies copied by maven-dependency-plugin (target/aar/<scope>/*.aar) into
# something javac/kotlinc/Robolectric can use, without an Android SDK:
#   - classes.jar (+ libs/*.jar) of every AAR   -> target/classes   (test-scope AARs: target/test-aar-classes)
#   - app res + every AAR's res, linked once by aapt 1 against framework-res.apk (API 29)
#       -> target/resources.ap_ and R.java for the app package and every AAR package (same ids)
#   - R classes compiled into target/classes
#   - target/classes/com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: build-libs.sh <app AndroidManifest.xml> <app res dir>
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
MANIFEST="${1:-$HERE/../src/main/AndroidManifest.xml}"
APP_RES="${2:-$HERE/../src/main/res}"
APP_PACKAGE="com.alvira.datingapp"
FRAMEWORK_RES="/usr/share/android-framework-res/framework-res.apk"

T="$HERE/target"
AAR_DIR="$T/aar"
UNPACKED="$T/aar-unpacked"
CLASSES="$T/classes"
TEST_CLASSES="$T/test-aar-classes"
R_SRC="$T/r-src"

die() { echo "build-libs.sh: ERROR: $*" >&2; exit 1; }

[ -f "$MANIFEST" ] || die "app manifest not found: $MANIFEST (the app needs src/main/AndroidManifest.xml)"
command -v aapt >/dev/null 2>&1 || die "aapt not found: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES not found: apt-get install -y android-framework-res"
command -v unzip >/dev/null 2>&1 || die "unzip not found: apt-get install -y unzip"
[ -d "$AAR_DIR" ] || die "$AAR_DIR missing (maven-dependency-plugin copy-dependencies did not run?)"

MANIFEST="$(cd "$(dirname "$MANIFEST")" && pwd)/$(basename "$MANIFEST")"

rm -rf "$UNPACKED" "$R_SRC"
mkdir -p "$UNPACKED" "$CLASSES" "$TEST_CLASSES" "$R_SRC"

res_args=()
packages=()

# aapt 1 rejects a few things that aapt2-built AARs contain; fix them in the unpacked copy.
fix_res() {
  local res="$1" f
  while IFS= read -r -d '' f; do
    sed -i \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#</id>#</item>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      "$f"
  done < <(find "$res" -path '*/values*/*.xml' -print0)
  while IFS= read -r -d '' f; do
    sed -i -e 's#"@id/#"@+id/#g' "$f"
  done < <(find "$res" -path '*/layout*/*.xml' -print0)
}

shopt -s nullglob
for scope_dir in "$AAR_DIR"/*/; do
  scope="$(basename "$scope_dir")"
  if [ "$scope" = "test" ]; then dest="$TEST_CLASSES"; else dest="$CLASSES"; fi
  for aar in "$scope_dir"*.aar; do
    name="$(basename "$aar" .aar)"
    d="$UNPACKED/$scope/$name"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$scope" != "test" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      fix_res "$d/res"
      res_args+=(-S "$d/res")
      pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
      [ -n "$pkg" ] || die "no package in $d/AndroidManifest.xml"
      packages+=("$pkg")
    fi
  done
done
shopt -u nullglob

app_res_args=()
if [ -d "$APP_RES" ]; then app_res_args=(-S "$APP_RES"); fi

extra="$(printf '%s\n' "${packages[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd: -)"

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${app_res_args[@]}" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$R_SRC" \
  -F "$T/resources.ap_" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra"

mapfile -t r_files < <(find "$R_SRC" -name R.java)
[ "${#r_files[@]}" -gt 0 ] || die "aapt wrote no R.java"
javac -nowarn -encoding UTF-8 --release 17 -d "$CLASSES" "${r_files[@]}"

mkdir -p "$CLASSES/com/android/tools"
cat > "$CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

echo "build-libs.sh: ${#packages[@]} AAR resource packages linked; R classes for $APP_PACKAGE and $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
