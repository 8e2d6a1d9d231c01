#!/usr/bin/env bash
# Builds the JNI stand-ins of stubs/native into the folder given: build.sh <out-dir>
#   libSmdJavaCoreJni.so  from smdjavacore.c
#   libSmdMuxing.so       from ffmpeg_muxer.c, gpmf.c, egl_presentation_time.c, linked to libavformat
# Needs gcc, a JDK (for jni.h) and pkg-config with libavformat-dev.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
version=$(sed -n 's:^  <version>\(.*\)</version>.*:\1:p' "$here/../../pom.xml" | head -1)
cflags=(-shared -fPIC -O2 -DNDEBUG -Wall -I"$jdk/include" -I"$jdk/include/linux")
gcc "${cflags[@]}" -DSMD_VERSION="\"${version:-0}\"" -o "$out/libSmdJavaCoreJni.so" "$here/smdjavacore.c" -lpthread
gcc "${cflags[@]}" $(pkg-config --cflags libavformat libavcodec libavutil) -o "$out/libSmdMuxing.so" \
    "$here/ffmpeg_muxer.c" "$here/gpmf.c" "$here/egl_presentation_time.c" \
    $(pkg-config --libs libavformat libavcodec libavutil) -ldl -lpthread
