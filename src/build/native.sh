#!/bin/bash
# Builds the project's native library: src/main/c/*.c into TARGET/native/librslib.so (JNI, libpng).
# usage: native.sh BASEDIR TARGET
set -e
base="$1"; target="$2"
jdk="${JAVA_HOME:-}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$base"/src/main/c/*.c \
  $(pkg-config --cflags --libs libpng 2>/dev/null || echo -lpng) -o "$target/native/librslib.so"
