#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven resolved on
# the class path (target/classes, test-only ones in target/test-classes) and compiles the
# resources with Debian's aapt: R.java for the app and every library package, and the resources
# apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

aars="$target/aar"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack one AAR (once) and copy its classes into the given folder
unpack() {
  local aar=$1 into=$2 dir
  dir="$aars/$(basename "$aar" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/*'
    done
    fix_res "$dir/res"
    touch "$dir/.done"
  fi
  echo "$dir"
}

# aapt (v1) refuses a few forms that aapt2 accepts: rewrite them in the unpacked copy
fix_res() {
  local res=$1
  [ -d "$res" ] || return 0
  find "$res" -path '*/values*' -name '*.xml' -exec \
    perl -0pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                  s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
                  s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g' {} +
  find "$res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
}

paths() { tr ':' '\n' < "$1"; echo; }

res_args=(-S "$base/src/main/res")
packages=()
runtime=$(paths "$target/aar-runtime.txt" | sed '/^$/d')
for aar in $runtime; do
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(paths "$target/aar-test.txt" | sed '/^$/d'); do
  grep -qxF "$aar" <<< "$runtime" || unpack "$aar" "$target/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
