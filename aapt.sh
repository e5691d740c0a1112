#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR dependency into target/aar/.
#  0. unpacks each AAR into target/aars/<artifactId>-<version>/ (ucrop jetified first, with the
#     Jetifier classpath that Maven passes as the third argument);
#  1. puts each AAR's classes.jar (and libs/*.jar) contents into target/classes, which is on the
#     Kotlin/Java compile classpath and on the test classpath;
#  2. compiles the app's res/ merged with every AAR's res/ with aapt (v1) against framework-res.apk,
#     giving R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
BASE=${1:-$(pwd)}
JETIFIER_CP=${3:-}
TARGET=${2:-$BASE/target}
AARS=$TARGET/aars
FRAMEWORK=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
STAMP=$TARGET/aapt.stamp
command -v aapt >/dev/null && [[ -f $FRAMEWORK ]] || {
  echo "aapt.sh: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$AARS"
for aar in "$TARGET"/aar/*.aar; do
  dir=$AARS/$(basename "$aar" .aar)
  if [[ ! -d $dir || $aar -nt $dir ]]; then
    rm -rf "$dir"; mkdir -p "$dir"
    # ucrop is built on the old support library: rewrite it to androidx first, as Gradle's Jetifier does
    if [[ $(basename "$aar") == ucrop-* ]]; then
      java -cp "$JETIFIER_CP" "$BASE/tools/Jetify.java" "$aar" "$dir.aar"
      mv "$dir.aar" "$aar"
    fi
    unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 'libs/*' -d "$dir" 2>/dev/null || true
  fi
done

# skip when nothing changed since the last run
if [[ -f $STAMP && -z $(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$AARS" -newer "$STAMP" -print -quit) ]]; then
  exit 0
fi

mkdir -p "$TARGET/classes" "$TARGET/generated-sources/r"
for jar in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
  if [[ -s $jar ]]; then unzip -qo "$jar" -d "$TARGET/classes"; fi
done

res_args=(-S "$BASE/src/main/res")
packages=()
for dir in "$AARS"/*/; do
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  if [[ -d $dir/res || -s $dir/R.txt ]]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -n $pkg ]] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"
touch "$STAMP"
