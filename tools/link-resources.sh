#!/usr/bin/env bash
# The resource step (shared/BUILD-NOTES.md): unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes, links their resources and the app's with Debian's aapt, compiles
# the libraries' R classes and writes the file that tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
unpacked=$out/aar-unpacked
gen=$out/generated-r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$out/classes" "$out/assets"

res=()
packages=()
for aar in "$out"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt1 rejects a few newer forms in the libraries' resources: rewrite the unpacked copies.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/evvevo.ap_" \
  --extra-packages "$extra"

# The committed R.java stays the app's R; public.xml keeps its numbers.
rm -f "$gen/pe/evvevo/app/R.java"
find "$gen" -name R.java > "$out/library-r.txt"
javac -nowarn -encoding UTF-8 -d "$out/classes" @"$out/library-r.txt"

mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/evvevo.ap_
android_custom_package=pe.evvevo.app
PROPS
