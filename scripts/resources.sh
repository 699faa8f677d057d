#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AAR / apklib dependencies that
# maven-dependency-plugin copied to target/deps, puts their classes into target/classes (Robolectric's
# own androidx.test AARs into target/test-classes), runs Debian's
# aapt over src/main/res plus the libraries' res/ to write R for the app and every library package,
# and writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/apklib-src"

res_dirs=()
packages=(com.calberio.nassdk)
for lib in "$target"/deps/*.aar "$target"/deps/*.apklib; do
  [ -e "$lib" ] || continue
  name=$(basename "$lib"); dir="$unpacked/${name%.*}"
  mkdir -p "$dir"; unzip -q -o "$lib" -d "$dir"
  case "$name" in
    androidx.test.*) mkdir -p "$target/test-classes"; unzip -q -o "$dir/classes.jar" -d "$target/test-classes"; continue ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$target/apklib-src/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] || [[ "$lib" == *.apklib ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.allarel
PROPS
