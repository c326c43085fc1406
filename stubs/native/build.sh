#!/usr/bin/env bash
# Builds the native stand-ins (libTSChannel, libH264Decoder, libmp4v2) into $1 with gcc and the
# JNI headers of the JDK at $2; a library is rebuilt only when its sources are newer.
set -euo pipefail
out="$1"; jdk="$2"; src="$(cd "$(dirname "$0")" && pwd)"
inc="$jdk/include"
[ -f "$inc/jni.h" ] || inc="$(dirname "$jdk")/include"
mkdir -p "$out"
build() {
    local lib="$out/lib$1.so" c="$src/$2"
    if [ ! -f "$lib" ] || [ "$c" -nt "$lib" ] || [ "$src/h264.h" -nt "$lib" ]; then
        gcc -shared -fPIC -O2 -Wall -Wno-unused-function -I"$inc" -I"$inc/linux" -o "$lib" "$c" -lpthread -lm
    fi
}
build TSChannel tschannel.c
build H264Decoder h264decoder.c
build mp4v2 mp4v2.c
