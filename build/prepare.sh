#!/usr/bin/env bash
# Run by the pom in generate-sources. Stages the part of src/main/java that is in the build (build/sources.txt)
# into target/staged-src, unpacks the AAR libraries that the dependency plugin copied (their classes onto the
# class paths), links the resources with aapt2 against Debian's framework-res.apk into target/resources.ap_ and
# the R classes (beside the staged sources), and writes the test config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
T=$top/target
GEN=$T/staged-src
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. the staged part of the tree
rm -rf "$T/staged-src"; mkdir -p "$T/staged-src"
(cd src/main/java && sed -e 's/#.*//' -e '/^[[:space:]]*$/d' "$top/build/sources.txt" | while read -r p; do
  for f in $p; do
    if [ -e "$f" ]; then cp -r --parents "$f" "$T/staged-src/"; else echo "prepare.sh: no $f (left out)"; fi
  done
done)

# 2. AARs: unpack each once; their classes.jar and libs/*.jar go onto the main or the test class path.
# They are kept apart in target/aar-classes(-test) and linked afresh into target/classes and target/test-classes,
# so that no class of an earlier build stays there to hide a file that has left the staged part.
unpack() { # scope, class dir
  find "$T/aars/$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar/$name
    [ "$1" = test ] && [ -f "$T/aar/$name/.classes-main" ] && continue
    if [ ! -f "$d/.classes-$1" ]; then
      rm -rf "$d"; mkdir -p "$d" "$2"; unzip -qo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
      done
      touch "$d/.classes-$1"
    fi
  done
}
unpack main "$T/aar-classes"
unpack test "$T/aar-classes-test"
rm -rf "$T/classes" "$T/test-classes"
mkdir -p "$T/aar-classes" "$T/aar-classes-test"
cp -al "$T/aar-classes" "$T/classes"
cp -al "$T/aar-classes-test" "$T/test-classes"

# 3. resources: each library's res, then the app's (last, so it wins), linked with stable ids
mkdir -p "$T/res-flat"
flats=(); pkgs=()
for d in "$T"/aar/*/; do
  [ -f "$d/.classes-main" ] && [ -d "$d/res" ] || continue
  name=$(basename "$d")
  [ -f "$T/res-flat/$name.zip" ] || aapt2 compile --dir "$d/res" -o "$T/res-flat/$name.zip"
  flats+=(-R "$T/res-flat/$name.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  --stable-ids build/stable-ids.txt "${flats[@]}" -R "$T/res-flat/app.zip" \
  ${extra:+--extra-packages "$extra"} --java "$GEN" --output-text-symbols "$T/R.txt" -o "$T/resources.ap_"

# the first commit's androidx/recyclerview/R$attr, R$styleable and androidx/lifecycle/runtime/R$id are
# hand-written top-level classes with these binary names: drop the generated nested twins
drop_nested() { # R.java, nested class
  [ -f "$1" ] && perl -0pi -e "s/\n  public static final class $2 \{.*?\n  \}\n/\n/s" "$1"
  return 0
}
drop_nested "$GEN/androidx/recyclerview/R.java" attr
drop_nested "$GEN/androidx/recyclerview/R.java" styleable
drop_nested "$GEN/androidx/lifecycle/runtime/R.java" id

# 4. where Robolectric finds the binary resources
mkdir -p "$T/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_custom_package=com.baiduri.tap2pay"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$top/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
