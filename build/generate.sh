#!/usr/bin/env bash
# Build step run by maven-antrun in generate-sources: protoc over src/main/proto,
# the support library's AARs unpacked onto the class paths, and aapt for R and the
# packaged resources that Robolectric reads. Usage: generate.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=target
mkdir -p $target/generated-sources/protobuf $target/generated-sources/r $target/classes $target/test-classes $target/aar

# Protocol buffers
chmod +x $target/protoc/protoc.exe
protos=$( (find src/main/proto -name "*.proto" 2>/dev/null || true) | sort)
if [ -n "$protos" ]; then
  $target/protoc/protoc.exe -Isrc/main/proto --java_out=$target/generated-sources/protobuf $protos
fi

# AARs: classes.jar and libs/*.jar onto target/classes (Robolectric's own test AARs onto target/test-classes)
while IFS= read -r aar; do
  rel=${aar#$target/aars/}
  dir=$target/aar/$(dirname "$rel" | tr '/' '_')
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
  fi
  case "$rel" in
    androidx/*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$out" && jar xf "$OLDPWD/$j")
  done
done < <(find $target/aars -name '*.aar' | sort)
rm -rf $target/classes/META-INF $target/test-classes/META-INF

# R and the resource package: the app's res first (the leftmost -S wins), then the
# res of the support AARs whose code reads its own R
res=(-S src/main/res)
for a in appcompat-v7 support-compat support-media-compat coordinatorlayout; do
  d=$(ls -d $target/aar/*_${a}_* 2>/dev/null | head -1)
  [ -n "$d" ] && [ -d "$d/res" ] && res+=(-S "$d/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J $target/generated-sources/r -F $target/resources.ap_
