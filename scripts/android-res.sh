#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) as: bash scripts/android-res.sh <basedir> [<build dir>]
# Needs: unzip, Debian's aapt (AAPT1) and /usr/share/android-framework-res/framework-res.apk (scripts/install-deps.sh).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/ into target/aar/<name>/
#  2. unzips each AAR's classes.jar and libs/*.jar into target/classes, so the Kotlin compiler, javac and
#     Surefire all see them (Maven itself never puts an AAR on a class path)
#  3. aapt: src/main/res + every AAR's res/ -> target/generated-sources/aapt/**/R.java (app package and every
#     AAR package whose R.txt is non-empty: library code reads e.g. androidx.fragment.R$id at run time)
#     and target/aapt/resources.ap_ (binary manifest + resources.arsc) that Robolectric loads
#  4. writes target/test-classes/com/android/tools/test_config.properties (Robolectric's build-system API)
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$(mkdir -p "${2:-$BASE/target}" && cd "${2:-$BASE/target}" && pwd)
PKG=com.seldaro.manhua
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res: $tool not found; run scripts/install-deps.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res: $FRAMEWORK not found; run scripts/install-deps.sh" >&2; exit 1; }

PROPS="$T/test-classes/com/android/tools/test_config.properties"
STAMP="$T/aapt/.stamp"
if [ -f "$STAMP" ] && [ -f "$T/classes/.aar-classes" ] && [ -f "$PROPS" ] && [ -d "$T/generated-sources/aapt" ] &&
   [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$T/aar-files" "$0" -newer "$STAMP" | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/aapt" "$T/generated-sources/aapt" "$T/classes" "$(dirname "$PROPS")"

args=(-S "$BASE/src/main/res")   # first -S has priority: app resources override library resources
pkgs=()
n_aar=0
for f in "$T"/aar-files/*.aar; do
  if [ ! -e "$f" ]; then continue; fi
  n_aar=$((n_aar + 1))
  d="$T/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # AAR resources are written for AAPT2 and a recent android.jar; make them digestible for AAPT1 linking
    # against the API-29 framework-res.apk:
    #  - <id name="x"/> (AAPT2 shorthand)                  -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/> (styleables) -> <attr name="android:x"/>  ("already defined")
    #  - android:lStar (API 31, androidx.core >= 1.7) is unknown to API 29: turn it into a local attr named
    #    android_lStar, so the field R.styleable.ColorStateListItem_android_lStar that core reads still exists
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:\([^"]*\)"/>|<attr name="android:\1"/>|g' \
      -e 's|<attr name="android:\([^"]*\)" format="[^"]*"/>|<attr name="android:\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
touch "$T/classes/.aar-classes"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${args[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" \
  ${extra:+--extra-packages "$extra"} \
  -F "$T/aapt/resources.ap_"

# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads only these three keys; only
# android_resource_apk is required (the manifest, incl. the Application class, is read from inside the APK).
cat > "$PROPS" <<PROPS
android_resource_apk=$T/aapt/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
touch "$STAMP"
echo "android-res: $n_aar AARs unpacked; R.java for $PKG + ${#pkgs[@]} library packages; $T/aapt/resources.ap_"
