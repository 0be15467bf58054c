#!/usr/bin/env bash
# Stand-in for the game's data files (outside code): the mods' info.json and folders, and plain
# placeholder art where the app's GUI reads the game's graphics (GuiSheet's gui-new.png, the
# drop-down caret, the pad's Map and Menu key glyphs). Adds them to the unpacked game folder
# $1/stub-game (bin/ and the stage sprites, the terrain among them, come from their own parts),
# then zips the whole folder, in two parts, into $1/stub-server for the installer's download server.
# Usage: stubs/gamedata/build.sh TARGET_DIR
set -euo pipefail
T=$1
mkdir -p "$T/stub-game" "$T/stub-server"
cp -r "$(dirname "$0")/data" "$T/stub-game/"
rm -f "$T/stub-server/"*.zip
cd "$T/stub-game"
zip -q -r -X "$T/stub-server/game-1.zip" data/core
zip -q -r -X "$T/stub-server/game-2.zip" . -x 'data/core/*'
