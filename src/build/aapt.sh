#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aar, puts their classes in target/classes and
# runs aapt over our resources and theirs: R classes in target/generated-sources/r, the resource APK
# for Robolectric in target/resources.ap_ (named in test_config.properties).
set -e
base="$1"; target="$2"
aar="$target/aar"; gen="$target/generated-sources/r"; classes="$target/classes"
mkdir -p "$gen" "$classes" "$target/test-classes/com/android/tools"
res=(); pkgs=(yo.lib yo.skyeraser com.android.deskclock)
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  fi
  [ -f "$d/res/values/values.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs+=("$p")
  # the androidx twins of support 28 libraries clash with it: their packages only, not their res
  case "$p" in androidx.core|androidx.coordinatorlayout|androidx.media|androidx.recyclerview) continue;; esac
  res+=(-S "$d/res")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=yo.app
PROPS
