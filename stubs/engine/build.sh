#!/bin/bash
# Builds the native engine stand-in (see engine.h) into $1/libengine.so, which SoundEngine loads
# with System.loadLibrary("engine"). The JNI headers come from the JDK of the `java` on PATH.
set -e
out="$1"
src="$(cd "$(dirname "$0")" && pwd)"
jhome="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" "$src"/*.c -o "$out/libengine.so" \
  -lmpg123 -lmp3lame -lsamplerate -lrubberband -lm -lpthread
