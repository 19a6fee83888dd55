#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs, makes R and the resource APK with aapt,
# tells Robolectric where they are, and builds the native libraries into the folder given as $1.
set -e
native_dir=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/generated-test-resources/com/android/tools "$native_dir"
res_args=""
packages="com.lantavio.webcardio.common:com.lantavio.webcardio.resources:com.lantavio.webcardio.plotting"
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$aar")")
  fi
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar" && rm -rf META-INF)
  for lib in "$d"/libs/*.jar; do [ -f "$lib" ] && (cd $t/classes && jar xf "../../$lib" && rm -rf META-INF); done
  # androidx (brought by Firebase) repeats the support library's attributes: its classes only
  case "$d" in $t/aar/androidx.*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args="$res_args -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args \
  $assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.ap_
here=$(pwd)
cat > $t/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/$t/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=com.lantavio.webcardio
PROPS
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for src in src/main/c/* stubs/c/*; do
  [ -d "$src" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$native_dir/lib$(basename "$src").so" "$src"/*.c
done
