#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aars/<scope>, puts their classes into target/classes (test-classes for the tests' own), and
# compiles the app's AARs' res with the app's with aapt, which makes R for the app and for each AAR
# package, and the resource table that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar/test $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=() packages=()
for aar in $out/aars/test/*.aar; do
    unzip -q -o -d $out/aar/test "$aar" classes.jar
    unzip -q -o $out/aar/test/classes.jar -d $out/test-classes
done
for aar in $out/aars/compile/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $out/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    -F $out/xpstopdf.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $out/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/xpstopdf.ap_
android_custom_package=com.cyvetix.xpstopdf
END
