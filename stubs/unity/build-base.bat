#!/bin/sh
# Stand-in for the Unity asset build of the base bundles (build-base.bat on the Windows build host), run by
# com.pack.service.PackUtilService as: build-base.bat "<data file>" "android|ios|win" (Runtime.exec keeps the
# quotes, so they are taken off here). Reads the data file {"data":[{"name":..,"ver":..},..],"hotpath":..}
# and writes each bundle's pack <hotpath>/<Android|iOS|Win>/base/<name>/asset_pack<ver>.bytes.
data=$(echo "$1" | tr -d '"')
case $(echo "$2" | tr -d '"') in android) os=Android ;; ios) os=iOS ;; *) os=Win ;; esac
hot=$(sed -n 's/.*"hotpath":"\([^"]*\)".*/\1/p' "$data")
grep -o '{[^{}]*}' "$data" | while read -r item; do
	name=$(echo "$item" | sed -n 's/.*"name":"\([^"]*\)".*/\1/p')
	ver=$(echo "$item" | sed -n 's/.*"ver":"\([^"]*\)".*/\1/p')
	dir="${hot%/}/$os/base/$name"
	mkdir -p "$dir" && echo "$os $item" > "$dir/asset_pack$ver.bytes" || exit 1
	echo "built $dir/asset_pack$ver.bytes"
done
