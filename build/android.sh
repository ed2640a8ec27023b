#!/usr/bin/env bash
# Turns the AARs that Maven fetched into what an Android build would: their classes go into the
# classes folder, their res and the app's res go through Debian's aapt, which writes the resource
# table that Robolectric loads and the R classes of the libraries (the app's own R.java is given).
set -euo pipefail
target="$1"; bugly_appid="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
packages=()
resdirs=()
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  work="$target/aar-res/$name"
  if [ ! -f "$work/done" ]; then
    rm -rf "$work"; mkdir -p "$work"
    (cd "$work" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null)
    done
    # Debian's aapt predates android:lStar, which newer androidx colour lists name, and the <id> tag.
    [ -d "$work/res" ] && grep -rlE 'android:lStar|<id ' "$work/res" | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' -e 's/<id name="([^"]*)"[^>]*>/<item type="id" name="\1"\/>/g' || true
    touch "$work/done"
  fi
  package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)"
  [ -n "$package" ] && packages+=("$package")
  [ -d "$work/res" ] && resdirs+=(-S "$work/res")
done
sed "s/BUGLY_APPID_VALUE/$bugly_appid/" "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra="$(IFS=:; echo "${packages[*]}:com.amap.api.navi")"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resdirs[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
rm -f "$target/generated-sources/aapt/net/valnolin/moto/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=net.valnolin.moto
PROPS
