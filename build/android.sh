#!/usr/bin/env bash
# Does what Gradle's Android plugin would: unpacks the libraries' AARs (classes into
# target/classes), makes their resources acceptable to Debian's aapt (v1), runs aapt over the app's
# and the libraries' resources (R classes and target/resources.ap_ for Robolectric), and builds
# native-lib with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/rtxt
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r $T/rtxt $T/native $T/tmp

unpack() { # aar, folder for its classes
    local d=$T/aar/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }; done
    return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-aar-classes; done

python3 build/fixres.py $T/aar

RES=(-S src/main/res)
for d in $T/aar/*/; do [ -d "$d/res" ] && RES+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${RES[@]}" \
    -J $T/generated-sources/r --output-text-symbols $T/rtxt -F $T/resources.ap_
python3 build/rclasses.py $T/aar $T/rtxt/R.txt $T/generated-sources/r

JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/cpp/native-lib.c -o $T/native/libnative-lib.so
