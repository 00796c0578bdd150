#!/usr/bin/env bash
# Android build steps for the Maven build, run by maven-antrun-plugin in generate-sources
# (after dependency:copy-dependencies put every AAR in target/aar-files).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}   $3 = ${java.home}
set -euo pipefail
BASE="$1"; TARGET="$2"; JHOME="$3"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MAIN="$BASE/src/main"
AARS="$TARGET/aars"
GEN_R="$TARGET/generated-sources/r"
GEN_AIDL="$TARGET/generated-sources/aidl"
NATIVE="$TARGET/native"
CLASSES="$TARGET/classes"

mkdir -p "$GEN_R" "$GEN_AIDL" "$NATIVE" "$CLASSES" "$AARS" "$TARGET/test-classes"

# unzip a jar's classes into a directory (unzip exits 11 when the exclude matched nothing)
unjar() { unzip -qqo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }

for f in "$TARGET"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
done
# test-only AARs (Robolectric's androidx.test:monitor and others): classes into test-classes
for f in "$TARGET"/test-aar-files/*.aar; do
  [ -e "$TARGET/aar-files/$(basename "$f")" ] && continue
  tmp=$(mktemp -d)
  unzip -qo "$f" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unjar "$tmp/classes.jar" "$TARGET/test-classes"
  rm -rf "$tmp"
done

# AAR classes -> target/classes; their res and packages -> aapt
res_args=()
pkgs=()
for aar in "$AARS"/*/; do
  aar="${aar%/}"
  [ -f "$aar/classes.jar" ] && unjar "$aar/classes.jar" "$CLASSES"
  if [ -d "$aar/libs" ]; then
    for j in "$aar"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$CLASSES"; done
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" \
  -S "$MAIN/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN_R" \
  -F "$TARGET/resources.ap_"

find "$MAIN/aidl" -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
  aidl --lang=java -I "$MAIN/aidl" -o "$GEN_AIDL" "$f"
done

# the native SIP stack stand-in, for this machine's architecture
gcc -shared -fPIC -O2 \
  -I "$JHOME/include" -I "$JHOME/include/linux" \
  -o "$NATIVE/libfenvovanUA.so" "$BASE"/stubs/native/*.c
