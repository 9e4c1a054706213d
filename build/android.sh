#!/bin/bash
# Links the app's and the AARs' resources with Debian's aapt, makes R for every package and
# puts the AARs' classes on the class path (target/classes). Run by Maven in generate-sources.
set -e
FRAMEWORK="$1"
T=target
rm -rf "$T/aars" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES_ARGS=() PACKAGES=()
for file in "$T"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$T/aars/$name" 2>/dev/null || true
done
for aar in "$T"/aars/*/; do
    name=$(basename "$aar")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$T/classes" -x 'META-INF/*' >/dev/null; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$T/aar-res/$name"
        # aapt 1 can't read three forms that newer AAPT2 writes.
        find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$T/aar-res/$name")
    fi
done
EXTRA=$(printf '%s\n' com.syneto.analyzerlibrary com.syneto.visionlibrary com.syneto.uicomponents \
    com.syneto.pbkuikit "${PACKAGES[@]}" | sort -u | grep -vx com.syneto.piceaassistant | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -A src/main/assets \
    -S src/main/res -S examples/pbkuikit/res "${RES_ARGS[@]}" --extra-packages "$EXTRA"
ROOT=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.syneto.piceaassistant
CONF
