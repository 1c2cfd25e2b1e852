#!/usr/bin/env bash
# Compiles src/main/res + every AAR's res with Debian's aapt against API-29 framework-res,
# writing target/resources.ap_, R.java for the app package and every AAR package, and
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
BASE=$1
SRC=$2                    # the project's src/main (manifest, res, assets)
X=$3                      # android-libs/target/aar-x
T="$BASE/target"
GEN="$T/generated-sources/r"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" "$T/aapt-ids"
mkdir -p "$GEN" "$T/test-classes/com/android/tools"
res_args=(); res_dirs=(); pkgs=()
while read -r name; do
  d="$X/$name"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [[ -n "$pkg" ]] && pkgs+=("$pkg")
  if [[ -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then res_args+=(-S "$d/res"); res_dirs+=("$d/res"); fi
done < "$X/order.txt"
# aapt (v1) rejects @id/x used before the @+id/x that defines it (forward refs inside
# one layout): declare every referenced id in a synthetic, lowest-priority values file.
IDS="$T/aapt-ids/res/values"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$SRC/res" "${res_dirs[@]}" \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/ids.xml"
assets=(); [[ -d "$SRC/assets" ]] && assets=(-A "$SRC/assets")
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -M "$SRC/AndroidManifest.xml" \
  -S "$SRC/res" "${res_args[@]}" -S "$T/aapt-ids/res" \
  "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$SRC/AndroidManifest.xml" | head -n1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files"
