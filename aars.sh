#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project folder.
# $1: ':'-separated compile-scope AAR files -> classes into target/classes, res/ into aapt
# $2: ':'-separated test-only AAR files     -> classes into target/test-classes
set -euo pipefail
t=$PWD/target; rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=(); n=0
explode() { # $1 = aar file, $2 = where its classes go
  local d=$t/aar/$((++n)); mkdir -p "$d"; (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  if [ "$2" = "$t/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
}
IFS=: read -ra main <<< "${1:-}"; IFS=: read -ra test <<< "${2:-}"
for a in "${main[@]}"; do explode "$a" "$t/classes"; done
for a in "${test[@]}"; do explode "$a" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
