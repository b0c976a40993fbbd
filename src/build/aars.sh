#!/bin/bash
# Puts each unpacked AAR's classes on the class path (androidx.test:monitor's on the test class
# path only), links src/main/res with every AAR's res/ into R and a resources file through
# Debian's aapt, and tells Robolectric where the manifest, resources and assets are.
set -e
cd "$(dirname "$0")/../.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
for file in $T/aars/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    dest=$T/classes
    case "$aar" in *monitor*) dest=$T/test-classes ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.v4
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalrizo.bngjtdgjjdnme
PROPS
