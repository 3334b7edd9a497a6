#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after copy-dependencies has put
# every AAR in target/aar-files:
# - unzips each AAR's classes.jar and libs/*.jar into target/classes, so kotlinc, javac and
#   Surefire see them;
# - has Debian's aapt write R.java for the app and for every AAR package, and the resource APK
#   and manifest that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail

target=$1
basedir=$(cd "$target/.." && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/android"

res_dirs=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) reads neither <id name="x"/> nor the API 31 attribute
        # android:lStar, both of which current AARs carry.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$package" != com.dalmetix.mobile ] && packages+=("$package")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$basedir/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$basedir/src/main/res" "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_"
cp "$basedir/src/main/AndroidManifest.xml" "$target/android/AndroidManifest.xml"
