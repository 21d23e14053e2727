#!/bin/bash
# Run by Maven in generate-sources: unpacks the AAR and apklib dependencies that
# maven-dependency-plugin copied to target/aars, compiles the resources with aapt into R classes
# and target/resources.ap_, and tells Robolectric where the app's resources are.
set -e
base="$1"
target="$base/target"
aars="$target/aars"
classes="$target/classes"
mkdir -p "$classes" "$target/generated-sources/r" "$target/generated-sources/apklib" \
    "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# The page indicator is served only as sources; its two classes used here compile on their own.
for apklib in "$aars"/*.apklib; do
    dir="${apklib%.apklib}"
    rm -rf "$dir"
    unzip -q -o "$apklib" -d "$dir"
    out="$target/generated-sources/apklib/com/viewpagerindicator"
    mkdir -p "$out"
    cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$out"
    res_args+=(-S "$dir/res")
    packages+=(com.viewpagerindicator)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.teltevan.songie
EOF
