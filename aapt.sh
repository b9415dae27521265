#!/bin/sh
# Unpacks the AARs (classes into target/classes), builds R and target/app.apk with aapt.
set -e
cd target
res=""
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] && res="$res -S $d/res"
done
rm -rf r && mkdir -p r classes
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -encoding utf8 -d classes $(find r -name '*.java')
