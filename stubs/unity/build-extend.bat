#!/bin/sh
# Stand-in for the Unity asset build of the game packs (build-extend.bat on the Windows build host), run by
# com.pack.service.PackUtilService as: build-extend.bat "<data file>" "android|ios|win" (Runtime.exec keeps the
# quotes, so they are taken off here). Reads the data file {"data":[{"bundle":..,"version":..},..],"hotpath":..}
# and writes each game's pack <hotpath>/<Android|iOS|Win>/<bundle, dots as />/asset_pack<version>.bytes.
data=$(echo "$1" | tr -d '"')
case $(echo "$2" | tr -d '"') in android) os=Android ;; ios) os=iOS ;; *) os=Win ;; esac
hot=$(sed -n 's/.*"hotpath":"\([^"]*\)".*/\1/p' "$data")
grep -o '{[^{}]*}' "$data" | while read -r item; do
	bundle=$(echo "$item" | sed -n 's/.*"bundle":"\([^"]*\)".*/\1/p')
	ver=$(echo "$item" | sed -n 's/.*"version":"\([^"]*\)".*/\1/p')
	dir="${hot%/}/$os/$(echo "$bundle" | tr . /)"
	mkdir -p "$dir" && echo "$os $item" > "$dir/asset_pack$ver.bytes" || exit 1
	echo "built $dir/asset_pack$ver.bytes"
done
