#!/bin/sh
# Android resource step of the Maven build: unpacks the AARs in target/aar, links all res with aapt2
# into target/resources.ap_, writes the library R classes to target/gen and Robolectric's test config.
set -e
T=target C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/aar-classes $T/flat $T/assets
mkdir -p $T/aar-x $T/aar-classes $T/flat $T/gen $T/assets/public $T/test-classes/com/android/tools
pkgs= libs=
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/aar-classes
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -z "$p" ] || pkgs=$pkgs:$p
  [ ! -d $d/res ] || { aapt2 compile --dir $d/res -o $T/flat/$n.flata; libs="$libs -R $T/flat/$n.flata"; }
done
aapt2 compile --dir $C/res -o $T/flat/capacitor.flata
aapt2 compile --dir src/main/res -o $T/flat/app.flata
cp -r $C/assets/. src/main/assets/. $T/assets/
cp stubs/site/index.html $T/assets/public/
aapt2 link --manifest src/main/AndroidManifest.xml -I $T/android-all.jar --auto-add-overlay --non-final-ids \
  -A $T/assets --java $T/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} \
  $libs -R $T/flat/capacitor.flata -R $T/flat/app.flata -o $T/resources.ap_ 2>$T/aapt2.log || { cat $T/aapt2.log; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.fenromex.app
END
