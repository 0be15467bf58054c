#!/usr/bin/env bash
# Builds the stand-in for the installer's native helper libNotnolib (notnolib.c) for this machine.
# Usage: stubs/installer/build.sh TARGET_DIR
set -euo pipefail
mkdir -p "$1/native"
gcc -O2 -shared -fPIC -I"$JAVA_INCLUDE" -I"$JAVA_INCLUDE/linux" \
    -o "$1/native/libNotnolib.so" "$(dirname "$0")/notnolib.c"
