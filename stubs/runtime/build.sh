#!/usr/bin/env bash
# Builds the stand-in runtime (the guest userland) for this machine and packs it into the app's
# assets: $1/assets/runtime.tar.xz and $1/assets/runtime.version (changes with the content).
# usr/bin: alveria-wm, alveria-probe; usr/lib: libgallium-<version>.so, its libgallium.so symlink,
# this machine's glibc loader (the executable a runtime's lib holds) and its glibc libraries libc.so.6
# and libm.so.6 (what a glibc-built driver needs from the runtime); usr/etc: empty.
# Usage: stubs/runtime/build.sh TARGET_DIR
set -euo pipefail
src=$(cd "$(dirname "$0")" && pwd)
mesa=25.0.0
work=$(mktemp -d "$1/runtime.XXXXXX")
trap 'rm -rf "$work"' EXIT
usr=$work/usr
mkdir -p "$usr/bin" "$usr/etc" "$usr/lib"

gcc -O2 -shared -fPIC -DMESA_VERSION="\"$mesa\"" -o "$usr/lib/libgallium-$mesa.so" "$src/gallium.c"
chmod 644 "$usr/lib/libgallium-$mesa.so"
ln -s "libgallium-$mesa.so" "$usr/lib/libgallium.so"
loader=$(ldd /bin/true | awk '/ld-linux/ { print $1 }')
cp -L "$loader" "$usr/lib/$(basename "$loader")"
chmod 755 "$usr/lib/$(basename "$loader")"
gcc -O2 -o "$usr/bin/alveria-wm" "$src/alveria-wm.c"
gcc -O2 -o "$usr/bin/alveria-probe" "$src/alveria-probe.c" -L"$usr/lib" -lgallium
glibc=$(dirname "$(ldd /bin/true | awk '$1 == "libc.so.6" { print $3 }')")
for lib in libc.so.6 libm.so.6; do
    cp -L "$glibc/$lib" "$usr/lib/$lib"
    chmod 755 "$usr/lib/$lib"
done

# Same content, same bytes: sorted names, fixed times and owners, single-threaded xz
tar --sort=name --mtime=@0 --owner=0 --group=0 --numeric-owner --format=gnu \
    -C "$work" -cf "$work/runtime.tar" usr
xz -6 -T1 -c "$work/runtime.tar" > "$1/assets/runtime.tar.xz"
sha256sum "$work/runtime.tar" | cut -c1-16 > "$1/assets/runtime.version"
