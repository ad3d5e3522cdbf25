#!/usr/bin/env bash
# Runs the test bundle (argument: its jar) inside the Eclipse that ../eclipse.sh starts, on a new
# workspace, under Xvfb when there is no display; prints and checks "N passed, N failed".
set -u
here=$(cd "$(dirname "$0")" && pwd)
out=$here/target/eclipse-tests
rm -rf "$out" && mkdir -p "$out"
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :97 -screen 0 1440x900x24 > "$out/xvfb.log" 2>&1 &
	xvfb=$!
	export DISPLAY=:97
	sleep 1
fi
export SAPPHIRE_EXTRA_BUNDLES=$1 SAPPHIRE_TEST_RESULT=$out/result.txt
timeout 1200 "$here/../eclipse.sh" "$out/workspace" > "$out/eclipse.log" 2>&1
[ -n "${xvfb:-}" ] && kill "$xvfb"
grep -v '^\s*at \|^SWT SessionManagerDBus' "$out/eclipse.log" | grep -A12 '^FAILED\|^!ENTRY' | head -300
if [ ! -s "$out/result.txt" ]; then
	tail -50 "$out/eclipse.log"
	echo "The tests did not finish: see $out/eclipse.log"
	exit 1
fi
cat "$out/result.txt"
grep -q ' 0 failed' "$out/result.txt"
