#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin wrote the AAR paths.
# Unpacks every AAR into its own numbered folder, puts its classes (classes.jar, libs/*.jar) into
# target/classes (test-only AARs into target/test-classes), then runs aapt once over the app's
# resources and assets and every AAR's resources: R classes for the app and each library package in
# target/generated-sources/r, and the resource APK Robolectric loads (target/android/resources.ap_).
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
android=$target/android
aars=$android/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
compile_aars=$(read_list "$android/aars-compile.txt")
test_aars=$(read_list "$android/aars-test.txt")

res_args=()
packages=()
n=0
for aar in $test_aars; do
  n=$((n + 1))
  dir=$aars/$n
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" <<< "$compile_aars"; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' > /dev/null 2>&1 || true
  done
  if [ -d "$dir/res" ] || [ -f "$dir/R.txt" ]; then
    mkdir -p "$dir/res"
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$android/resources.ap_"
