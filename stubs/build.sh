#!/usr/bin/env bash
# Builds for this machine what Maven can't: the project's C (NativeXz), each stand-in's own build
# (stubs/*/build.sh: JNI stand-ins, the runtime, the game data), the app's assets and its resource APK.
# Usage: stubs/build.sh TARGET_DIR
set -euo pipefail
export LC_ALL=C  # stand-ins build in plain name order: game-art, game, gamedata, installer, runtime
cd "$(dirname "$0")/.."
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
export T
export JAVA_INCLUDE="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include"
mkdir -p "$T/native" "$T/assets"

# The project's own JNI code
gcc -O2 -shared -fPIC -I"$JAVA_INCLUDE" -I"$JAVA_INCLUDE/linux" \
    -o "$T/native/libnativexz.so" src/main/c/*.c -llzma

# This machine's glibc loader stands in for the runtime's, shipped as libld-linux.so
cp -L "$(ldd /bin/true | awk '/ld-linux/ { print $1 }')" "$T/native/libld-linux.so"

# Each stand-in's own build
for part in stubs/*/build.sh; do
    [ -e "$part" ] || continue
    bash "$part" "$T"
done

# The app's assets, beside the generated ones, then the resource APK Robolectric reads
[ ! -d src/main/assets ] || cp -r src/main/assets/. "$T/assets/"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.apk"
