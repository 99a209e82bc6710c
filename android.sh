#!/bin/bash
# Run by mvn in generate-sources, after dependency:list wrote every resolved artifact to target/deps.txt.
# Maven puts no AAR on a class path: unzip the newest version of each AAR's classes into target/classes,
# then build the resources with Debian's aapt: target/res.apk (for Robolectric) and the R classes of the app
# and of every library that has resources (as the Android Gradle plugin would).
set -e
cd target
rm -rf aar gen && mkdir aar gen
res=() pk=
for f in $(grep -oE '[^ ]+:[^ ]+:[^ ]+:[^ ]+:[^ ]+:/[^ ]+' deps.txt | sort -t: -k1,2 -k4,4V | awk -F: '{f[$1":"$2]=$6} END{for(k in f) print f[k]}'); do
  [[ $(readlink -f $f) == *.aar ]] || continue
  d=aar/$(basename ${f%.*}) && unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -s $d/R.txt ] && pk=$pk:$(grep -o ' package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] && res+=(-S $d/res)
done
# aapt2-only syntax, and an attr newer than Debian's framework-res (API 29) that androidx.core's R still needs
grep -rlE '<id name=|android:lStar' aar | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages ${pk#:} -J gen -F res.apk
javac -nowarn -d classes $(find gen -name R.java)
