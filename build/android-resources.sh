#!/usr/bin/env bash
# Does the Android build's part that Maven has no plug-in for: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes in target/classes, links
# src/main/res with each AAR's res through Debian's aapt into target/echo.ap_ (R.java's ids are
# pinned by res/values/public.xml), writes the libraries' R classes to
# target/generated-sources/aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/aapt"
unpacked="$target/aar-unpacked"
rm -rf "$gen" "$unpacked"
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>&1 | { grep -v 'caution: excluded' || true; }
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt reads <item type="id"/> but not the newer <id/> tag.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$gen" -F "$target/echo.ap_" --extra-packages "$extra"
# The app's own R is the given src/main/java/com/dalrevex/echo/R.java.
rm -f "$gen/com/dalrevex/echo/R.java"

mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/echo.ap_
android_merged_assets=$target/assets
android_custom_package=com.dalrevex.echo
EOF
