#!/usr/bin/env bash
# Developer check: runs aapt over the app's and the libraries' resources into a private folder
# and prints its errors (needs one `mvn initialize` run for target/aars). Prints "res OK" on success.
set -uo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
work=$(mktemp -d /tmp/res-check.XXXXXX)
mkdir -p "$work/target"
cp -r "$base/target/aars" "$work/target/"
mkdir -p "$work/src/main"
ln -s "$base/src/main/res" "$work/src/main/res"
ln -s "$base/src/main/AndroidManifest.xml" "$work/src/main/AndroidManifest.xml"
[ -d "$base/src/main/assets" ] && ln -s "$base/src/main/assets" "$work/src/main/assets"
if bash "$base/scripts/prepare-android.sh" "$work" > "$work/log" 2>&1; then
    echo "res OK (R in $work/target/generated-sources/r)"
else
    grep -v "^Generating\|^	for:\|^Certificate" "$work/log"
    echo "res FAILED"
fi
echo "$work" > /tmp/res-check.last
