#!/bin/sh
# Makes a stand-in of the game archive the player imports (WelcomeScreen, LauncherActivity
# importGame): a .tar.xz whose one top folder holds bin/arm64/factorio (the "factorio" stand-in
# script next to this one), data/base/info.json with the version, a PNG among
# data/base/graphics/entity (the check that refuses the headless server wants one) and
# data/base/graphics/terrain/grass-1.png (the launcher's backdrop).
# Usage: make-game.sh OUT.tar.xz [VERSION]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: make-game.sh OUT.tar.xz [VERSION]}
work=$(mktemp -d)
game=$work/factorio
mkdir -p "$game/bin/arm64" "$game/data/base/graphics/entity/stand-in" "$game/data/base/graphics/terrain"
cp "$here/factorio" "$game/bin/arm64/factorio"
chmod +x "$game/bin/arm64/factorio"
echo "{\"name\": \"base\", \"version\": \"${2:-2.0.0}\"}" > "$game/data/base/info.json"
# A 1x1 green PNG.
png=iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgaPgPAAIDAYBQNgc7AAAAAElFTkSuQmCC
echo "$png" | base64 -d > "$game/data/base/graphics/entity/stand-in/stand-in.png"
echo "$png" | base64 -d > "$game/data/base/graphics/terrain/grass-1.png"
tar -C "$work" -cJf "$out" factorio
rm -rf "$work"
