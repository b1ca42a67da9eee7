#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and packages the app's resources with Debian's aapt.
#   android.sh main: unpacks target/aars/main into target/classes, runs aapt (target/resources.ap_ and the
#                    library R classes under target/generated-sources/aapt)
#   android.sh test: unpacks target/aars/test into target/test-classes and writes Robolectric's test_config.properties
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: class output
  mkdir -p "$2" "$target/aar"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name=…/> nor the lStar attribute.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # Exit 11: the jar has no MANIFEST.MF to leave out.
      rc=0; unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || rc=$?
      [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ]
    done
  done
}

case "${1:-}" in
main)
  unpack "$target/aars/main" "$target/classes"
  # A copy of the manifest without the attributes newer than what aapt v1 knows.
  mkdir -p "$target/aapt-manifest"
  sed -E -e 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
    "$root/src/main/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
  resources=(); packages=()
  for dir in "$target"/aar/*/; do
    name=$(basename "$dir")
    [ -f "$target/aars/main/$name.aar" ] || continue
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
  done
  generated=$target/generated-sources/aapt
  rm -rf "$generated"; mkdir -p "$generated"
  assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$target/aapt-manifest/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${resources[@]}" "${assets[@]}" -F "$target/resources.ap_" -J "$generated" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
  # The app's R.java is a project file; its ids are pinned in res/values/public.xml.
  rm -f "$generated/cc/soldera/scorekeeper/R.java"
  core=$generated/androidx/core/R.java
  if [ -f "$core" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core"; then
    sed -i -E 's/^(\s*)public static int ColorStateListItem_lStar *= *([^;]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$core"
  fi
  ;;
test)
  unpack "$target/aars/test" "$target/test-classes"
  config=$target/test-classes/com/android/tools
  mkdir -p "$config"
  {
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    echo "android_merged_assets=$root/src/main/assets"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_custom_package=cc.soldera.scorekeeper"
  } > "$config/test_config.properties"
  ;;
*) echo "usage: android.sh main|test" >&2; exit 2 ;;
esac
