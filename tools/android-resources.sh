#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes into target/classes, copies the app's fonts from
# Debian's font packages, and compiles the resources with Debian's aapt into
# target/resources.ap_ plus the R classes of the libraries. Finally it writes the
# test_config.properties through which Robolectric finds the compiled resources.
set -euo pipefail
base=$1; out=$2
unpacked=$out/aar-unpacked; gen=$out/generated-sources/aapt; fonts=$out/font-res/font
mkdir -p "$unpacked" "$out/classes" "$gen" "$fonts" "$out/test-classes/com/android/tools"

res_args=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  d=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt1 rejects the shorthand <id name="x"/> and androidx.core's android:lStar attr.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar" *\/>/d' {} + 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # META-INF keeps the .kotlin_module files that Kotlin needs to find top-level functions.
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$out/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Fonts: copies of Debian fonts under the names R.font gives (fonts-droid-fallback for the
# Chinese faces, fonts-dejavu-core for the Latin ones).
cjk=/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf
latin=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
latin_bold=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf
for n in noto_sc_regular noto_sc_medium noto_sc_black; do cp -u "$cjk" "$fonts/$n.ttf"; done
for n in barlow_regular barlow_medium; do cp -u "$latin" "$fonts/$n.ttf"; done
for n in barlow_semibold barlow_extrabold barlow_cond_semibold barlow_cond_bold barlow_cond_extrabold; do
  cp -u "$latin_bold" "$fonts/$n.ttf"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$out/font-res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
# The checked-in R.java is the app's R.
rm -f "$gen/com/melvitra/swing/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.melvitra.swing
PROPS
