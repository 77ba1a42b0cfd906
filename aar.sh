#!/usr/bin/env bash
# Makes the Android libraries that Ivy put in target/libs usable by Maven:
#  * every AAR's classes.jar (+ libs/*.jar) and every plain jar is unzipped into target/classes,
#    which is on kotlinc's and surefire's class path with no further configuration;
#  * app + library resources are compiled by aapt into target/app.ap_ (Robolectric reads it via
#    src/test/resources/com/android/tools/test_config.properties), with R classes for the app
#    and for every library package, compiled by javac into target/classes.
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res unzip).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() pkgs=()
for f in $T/libs/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1, Android 10) knows neither aapt2's <id name=".."/> nor android:lStar (API 31)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for j in $T/libs/*.jar; do unzip -qo "$j" -d $T/classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
