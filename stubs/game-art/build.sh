#!/usr/bin/env bash
# Stands in for the game's own sprites that the stage's FACTORY scene (app.alveria.stage.Factory)
# cuts up: plain placeholder PNGs, one solid shape per frame, each in its own colour, as large as the
# cells Factory reads. Copies them into the unpacked stand-in game, $1/stub-game/data/base/graphics.
# Usage: stubs/game-art/build.sh TARGET_DIR
set -euo pipefail
mkdir -p "$1/stub-game"
cp -r "$(dirname "$0")/data" "$1/stub-game/"
