#!/bin/sh
# Makes the stand-in of the runtime.tar.xz asset that Runtime.prepare unpacks into the app's
# files/usr (Paths.prefix, strip 0, so the archive holds bin/, etc/, lib/, share/ at its top).
# It holds bin/alveria-wm (and alveria-drivercheck, alveria-speedtest, alveria-speedtest-sdl when
# they stand next to this script) and the files and folders Paths names under usr:
# lib/libSDL3.so.0, lib/gconv, lib/hybris/hybris_icd.json, lib/libpocketfoundry-low.so,
# share/X11/xkb, share/X11/locale, share/glvnd/egl_vendor.d, share/drirc.d. The libraries are empty
# placeholders: the stand-in programs are scripts and load none of them. Runtime.prepare itself
# writes usr/.version, etc/android.prop, etc/resolv.conf and makes usr/tmp.
# Usage: make-runtime.sh OUT.tar.xz
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: make-runtime.sh OUT.tar.xz}
tree=$(mktemp -d)
mkdir -p "$tree/bin" "$tree/etc" "$tree/lib/gconv" "$tree/lib/hybris" \
  "$tree/share/X11/xkb" "$tree/share/X11/locale" "$tree/share/glvnd/egl_vendor.d" "$tree/share/drirc.d"
for program in alveria-wm alveria-drivercheck alveria-speedtest alveria-speedtest-sdl; do
  if [ -f "$here/$program" ]; then cp "$here/$program" "$tree/bin/$program"; chmod +x "$tree/bin/$program"; fi
done
: > "$tree/lib/libSDL3.so.0"
: > "$tree/lib/libpocketfoundry-low.so"
echo '{"file_format_version": "1.0.0", "ICD": {"library_path": "libvulkan_hybris.so", "api_version": "1.1.0"}}' \
  > "$tree/lib/hybris/hybris_icd.json"
tar -C "$tree" -cJf "$out" bin etc lib share
rm -rf "$tree"
