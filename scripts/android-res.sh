#!/usr/bin/env bash
# Does the Android build's resource step for Maven: unpacks the AARs that Maven copied to
# target/aar (their classes onto the class path, Robolectric's own into the test classes), links
# the app's, Capacitor's and the AARs' resources and assets, and the tests' assets, with Debian's
# aapt into target/app.ap_ and the R classes, and points Robolectric at the manifest and that
# resource package, which only the tests use.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-res/$name"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        monitor|espresso-idling-resource) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only in the older form.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$t/android-14.jar" \
    "${res[@]}" -A src/main/assets -A "$cap/assets" -A src/test/assets \
    -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.selmeren.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
