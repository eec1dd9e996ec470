#!/usr/bin/env bash
# Called by Maven (generate-sources) after dependency:copy-dependencies put every AAR in target/aars.
# 1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, so they are on the
#    compile and test classpath;
# 2. runs aapt (aapt1, Debian) over src/main/res + every AAR's res/ and src/main/assets, producing
#    target/resources.ap_ (for Robolectric) and R.java for every library package;
# 3. drops the generated app R.java (the committed src/main/java/com/tt/gameinstaller/R.java is used);
# 4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: android-res.sh <project basedir> <project build dir> [extra assets dir, merged over src/main/assets]
set -euo pipefail
base=$1
out=$2
extra_assets=${3:-}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$out/aars
gen=$out/generated-sources/r
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

extract() { # extract <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

res_args=(-S "$base/src/main/res")
pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  extract "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$out/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-isms that aapt1 rejects: <id name=".."/> shorthand, a format on android: attrs inside
    # declare-styleable (constraintlayout 2.x), forward @id/ references in layouts (material)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$d/res")
  fi
  # an R class is needed only by libraries whose R.txt lists symbols
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$gen"
mkdir -p "$gen"
rm -rf "$out/assets"
mkdir -p "$out/assets"
for a in "$base/src/main/assets" "$extra_assets"; do
  if [ -n "$a" ] && [ -d "$a" ]; then cp -r "$a"/. "$out/assets/"; fi
done
assets=(-A "$out/assets")
# -m: R.java in package dirs; -0 "": store everything uncompressed so AssetManager.openFd works
aapt package -f -m --auto-add-overlay -0 "" \
  -M "$manifest" \
  -I "$fw" \
  "${assets[@]}" \
  "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" \
  -F "$out/resources.ap_"
rm -f "$gen/${app_pkg//.//}/R.java"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_pkg
PROPS
