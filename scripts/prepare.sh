#!/bin/sh
# Build step run by Maven (antrun, generate-sources): puts the classes of each AAR dependency on
# the class path, makes R with aapt from the manifest, src/main/res and the AARs' res, and builds
# the native stand-in libxdperf.so with gcc.
# Usage: prepare.sh <target dir> <java home>
set -e
target=$1
javahome=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/aapt" "$target/native"
res_args=""
packages=""
for aar in "$target"/aar/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  rm -rf "$dir"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # android:lStar is API 31; Debian's framework-res is older.
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/aapt" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res_args \
  ${packages:+--extra-packages $packages} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libxdperf.so" "$base/stubs/xdperf/xdperf.c" -lpthread
