#!/usr/bin/env bash
# Build step (called by pom.xml): unzips each AAR that Maven copied to target/aars/<scope>/ into its own folder,
# packages src/main/res and src/main/assets with the libraries' res by Debian's aapt into target/resources.ap_ (what Robolectric loads),
# and writes R for the library packages into target/generated-sources/r. The app's own R is src/main/java/.../R.java.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

for aar in "$target"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$target/aar/$scope/$(basename "$aar" .aar)"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -qoDD "$aar" -d "$dir"
done
mkdir -p "$target/aar/compile" "$target/aar/test"

stamp="$target/resources.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/assets" "$root/src/main/AndroidManifest.xml" "$0" -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi

# Library res, patched for aapt v1: the short <id name="x"/> tag, and core's android:lStar attr (API 31).
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r"
res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/compile/*/; do
  name=$(basename "$dir")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$target/aar-res/$name"
  find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res_args+=(-S "$target/aar-res/$name")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.example.chatty$' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 26 --target-sdk-version 34 \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" -A "$root/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
find "$target/generated-sources/r" -name Manifest.java -delete
rm -f "$target/generated-sources/r/com/example/chatty/R.java"
touch "$stamp"
