#!/usr/bin/env bash
# Builds the stand-in game binary for this machine into the unpacked game folder.
# Usage: stubs/game/build.sh TARGET_DIR
set -euo pipefail
mkdir -p "$1/stub-game/bin/arm64"
gcc -O2 -o "$1/stub-game/bin/arm64/factorio" "$(dirname "$0")/factorio.c" -lm
