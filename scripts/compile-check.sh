#!/usr/bin/env bash
# Developer check: makes R with res-check.sh, then compiles src/main/java, stubs/android/java and
# the unpacked library sources with javac into a private folder, printing javac's errors.
# Usage: compile-check.sh [grep-pattern]  (only error lines whose file path matches the pattern)
set -uo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
bash "$base/scripts/res-check.sh" | tail -n 30
work=$(cat /tmp/res-check.last)
cp="$(cat "$base/target/classpath.txt"):$work/target/classes"
proc=$(find ~/.m2/repository/com/github/bumptech/glide/compiler/4.8.0 ~/.m2/repository/com/github/bumptech/glide/annotations/4.8.0 -name '*.jar' | tr '\n' ':')
mkdir -p "$work/out" "$work/gen"
find "$base/src/main/java" "$base/stubs/android/java" "$work/target/generated-sources" -name '*.java' > "$work/sources"
javac -nowarn -Xmaxerrs 100000 -source 8 -target 8 -encoding UTF-8 -d "$work/out" -cp "$cp" \
    -processorpath "$proc" -s "$work/gen" @"$work/sources" > "$work/javac.log" 2>&1
if [ $# -gt 0 ]; then
    grep -A2 "$1" "$work/javac.log" | head -n 400
else
    head -n 400 "$work/javac.log"
fi
echo "errors: $(grep -c ': error:' "$work/javac.log")  (full log: $work/javac.log)"
