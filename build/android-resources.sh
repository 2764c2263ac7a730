#!/usr/bin/env bash
# Android resource step for the Maven build (run by maven-antrun at generate-sources):
#  1. explodes the AARs that maven-dependency-plugin copied and puts their classes on javac's path
#     (main AARs into target/classes, test-only AARs into target/test-classes);
#  2. rewrites the aapt2-only constructs of the libraries' res/ so that Debian's aapt (v1) reads them;
#  3. runs aapt: the app's res first, the libraries' as overlays, into target/android/resources.ap_
#     (read by Robolectric) and the libraries' R classes into target/android/gen.
# The committed src/main/java/com/sunmi/printer/R.java stays the app's R: the generated copy is kept
# beside it as target/android/R.java.generated.
# Usage: android-resources.sh <basedir> <build dir> <java home>
set -euo pipefail
base=$1; out=$2; java_home=$3
AAPT=${AAPT:-aapt}
ANDROID_FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() { # extract <zip> <dir> [entries...]
  local zip=$1 dir=$2; shift 2
  mkdir -p "$dir"
  if command -v unzip >/dev/null; then
    unzip -qo "$zip" "$@" -d "$dir" 2>/dev/null || true
  else
    (cd "$dir" && "$java_home/bin/jar" xf "$zip" "$@")
  fi
}

lib=$out/android/lib
rm -rf "$out/android"
mkdir -p "$lib" "$out/android/gen" "$out/classes" "$out/test-classes"

declare -A main_aar=()
for aar in "$out"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); main_aar[$name]=1
done
for aar in "$out"/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  extract "$aar" "$lib/$name"
  if [ -n "${main_aar[$name]:-}" ]; then classes=$out/classes; else classes=$out/test-classes; fi
  for jar in "$lib/$name/classes.jar" "$lib/$name"/libs/*.jar; do
    [ -f "$jar" ] && extract "$jar" "$classes"
  done
done

referenced=$(grep -rhoa '[A-Za-z0-9_/]*/R\$' "$out/classes" | sed 's#/R\$$##' | sort -u)
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$lib"/*/; do
  name=$(basename "$dir")
  [ -n "${main_aar[$name]:-}" ] || continue
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # only libraries whose R class the AAR bytecode reads get one
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && grep -qx "${pkg//.//}" <<<"$referenced"; then
    packages+=("$pkg")
  fi
done
for pkg in $(echo "${ANDROID_EXTRA_R_PACKAGES:-}" | tr ':' ' '); do packages+=("$pkg"); done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I "$ANDROID_FRAMEWORK_RES" \
  "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$out/android/gen" -F "$out/android/resources.ap_"

mv "$out/android/gen/com/sunmi/printer/R.java" "$out/android/R.java.generated"
