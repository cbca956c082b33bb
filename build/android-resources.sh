#!/usr/bin/env bash
# Unpacks each AAR that the build depends on (its classes into the class path, its resources for aapt), then runs
# Debian's aapt over the app's resources and the AARs': R classes for the app's package and for every package that
# takes R from it, and the resource package that Robolectric loads (test_config.properties points it there).
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK ANDROID_JAR
set -euo pipefail
T=$(realpath -m "$1"); FW=$2; ANDROID_JAR=$3; BASE=$(cd "$(dirname "$0")/.." && pwd)
A=$T/aar; R=$T/generated-sources/r; mkdir -p "$A" "$T/aar-classes" "$R" "$T/aar-res"
# packages whose R the project's own code imports
PKGS="com.calvelia.nfresponder:org.weltalin.android_sdk:com.zoho.livechat.android:com.pelberen.sdk:com.belrorix.android.camera:com.applanga.android"
RES=(-S "$BASE/src/main/res"); TRIM=()
# the app's assets (src/main/assets) go into the resource package, where Robolectric's AssetManager reads them
[ -d "$BASE/src/main/assets" ] && RES+=(-A "$BASE/src/main/assets")
for aar in $(tr ':' '\n' < "$T/aars.txt"); do
  n=$(basename "$aar" .aar); d=$A/$n
  [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$aar" -d "$d"; }
  if [ ! -f "$T/aar-classes/.$n" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar-classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    touch "$T/aar-classes/.$n"
  fi
  # AAR resources go through a copy, made readable for the older framework of Debian's aapt (fix-aar-res.py)
  if [ -d "$d/res" ] && [ ! -d "$T/aar-res/$n" ]; then
    cp -r "$d/res" "$T/aar-res/$n"; rm -f "$T/aar-res/.fixed"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg" && [ -f "$d/R.txt" ] && TRIM+=("$pkg=$d/R.txt")
  [ -d "$T/aar-res/$n" ] && RES+=(-S "$T/aar-res/$n")
done
[ -f "$T/aar-res/.fixed" ] || { python3 "$BASE/build/fix-aar-res.py" "$T/aar-res" "$FW"; touch "$T/aar-res/.fixed"; }
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES[@]}" -J "$R" -F "$T/resources.ap_" --extra-packages "$PKGS" 2> "$T/aapt.log" || { grep -v warning "$T/aapt.log" >&2; exit 1; }
python3 "$BASE/build/fix-aar-res.py" --r "$R" "$T/aar-res" "$ANDROID_JAR"
python3 "$BASE/build/fix-aar-res.py" --trim "$R" "${TRIM[@]}"
# every build starts from the AARs' classes alone, so that no class of a source left out stays on the class path
rm -rf "$T/classes" && cp -r "$T/aar-classes" "$T/classes" && mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.calvelia.nfresponder.apis
PROPS
