#!/bin/bash
# Android part of the Maven build, run by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar/{compile,test}/.
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test-scope AARs: target/test-classes), so kotlinc, javac and surefire see it;
#  2. aapt v1 (Debian's `aapt`) compiles src/main/res + every AAR's res/ into one
#     resource apk and writes R.java for every library package (--extra-packages);
#  3. checks the committed src/main/java/<app package>/R.java against aapt's ids and drops
#     aapt's copy of it;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail

BASEDIR=${BASEDIR:?BASEDIR not set}
TARGET=${TARGET:-$BASEDIR/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res

W=$TARGET/android                       # work dir
GEN_SRC=$TARGET/generated-sources/aapt  # library R.java (a Maven source root)
GEN_TEST_RES=$TARGET/generated-test-resources/aapt   # a Maven test resource root

for tool in "$AAPT" unzip perl; do
  command -v "$tool" >/dev/null || { echo "android-build.sh: '$tool' missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# a changed set of AARs (e.g. a version bump) leaves stale classes behind: start over
mkdir -p "$W"
(cd "$TARGET/aar" && ls -1 */*.aar 2>/dev/null | sort) > "$W/aar-set.new"
if [ -f "$W/aar-set.txt" ] && ! cmp -s "$W/aar-set.txt" "$W/aar-set.new"; then
  echo "android-build.sh: AAR set changed, re-extracting all AARs"
  rm -rf "$TARGET/classes" "$TARGET/test-classes" "$W/aar" "$W/res"
fi
mv "$W/aar-set.new" "$W/aar-set.txt"
mkdir -p "$W/aar" "$W/res" "$TARGET/classes" "$TARGET/test-classes"

# ---------------------------------------------------------------- 1. AARs
LIB_RES_ARGS=()        # -S dirs of the libraries, in dependency-list order
LIB_RES_DIRS=()
EXTRA_PACKAGES=()      # packages of libraries that have resources (they need an R class)
TEST_MANIFESTS=()      # manifests of test-scope AARs (their <activity> go into the test apk)
for scope in compile runtime provided test; do
  [ -d "$TARGET/aar/$scope" ] || continue
  if [ "$scope" = test ]; then dest=$TARGET/test-classes; else dest=$TARGET/classes; fi
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$W/aar/$name
    stamp=$dest/.aar-stamps/$name
    if [ ! -e "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      # exit code 11 = one of the named entries is not in this AAR
      unzip -qq -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$dest"; fi
      done
      rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
      mkdir -p "$(dirname "$stamp")"; touch "$stamp"
    fi
    pkg=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$dir/AndroidManifest.xml")
    [ "$scope" = test ] && TEST_MANIFESTS+=("$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      fixed=$W/res/$name
      if [ ! -d "$fixed" ] || [ "$dir/res" -nt "$fixed" ]; then
        rm -rf "$fixed"; cp -r "$dir/res" "$fixed"
        # aapt v1 does not know the <id name=".."/> shorthand of aapt2
        find "$fixed" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e \
          's{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g'
      fi
      LIB_RES_ARGS+=(-S "$fixed"); LIB_RES_DIRS+=("$fixed")
      [ -n "$pkg" ] && EXTRA_PACKAGES+=("$pkg")
    fi
  done
done

# ---------------------------------------------------------------- 2. manifest for the test apk
# app manifest + the <activity> entries of test-scope AARs (ui-test-manifest's ComponentActivity)
MERGED=$W/AndroidManifest.xml
ACTIVITIES=""
for m in "${TEST_MANIFESTS[@]}"; do
  ACTIVITIES+=$(perl -0ne 'while (/(<activity\b[^>]*?\/>|<activity\b[^>]*[^\/]>.*?<\/activity>)/sg) { print "        $1\n" }' "$m")
done
ACTIVITIES="$ACTIVITIES" perl -0pe 's{</application>}{$ENV{ACTIVITIES}\n    </application>}' "$MANIFEST" > "$MERGED"
# framework-res.apk (API 29) lacks the foregroundServiceType flag "microphone" (API 30): aapt gets a
# copy without it; Robolectric reads $MERGED as it is
mkdir -p "$W/aapt"; perl -pe 's{\s*android:foregroundServiceType="microphone"}{}' "$MERGED" > "$W/aapt/AndroidManifest.xml"
APP_PACKAGE=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$MANIFEST")

# ---------------------------------------------------------------- 3a. android attrs newer than API 29
# framework-res.apk is API 29; attributes added later (android:lStar, API 31, used by
# androidx.core) are unknown to it. Build a tiny extra "android" package that declares them
# with their real ids (taken from android.R$attr of the android-all jar) and pass it as a
# second -I.
EXTRA_I=()
if [ ! -f "$W/framework-attrs.txt" ] || [ "$FRAMEWORK_RES" -nt "$W/framework-attrs.txt" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | perl -ne 'print "$1\n" if m{spec resource 0x0101\w+ android:attr/(\w+)}' | sort -u > "$W/framework-attrs.txt"
fi
find "$APP_RES" "${LIB_RES_DIRS[@]}" -name '*.xml' -print0 2>/dev/null \
  | xargs -0 -r perl -ne 'print "$1\n" while /(?:name="android:|\bandroid:)(\w+)/g' | sort -u > "$W/used-attrs.txt"
MISSING_ATTRS=$(comm -23 "$W/used-attrs.txt" "$W/framework-attrs.txt")
if [ -n "$MISSING_ATTRS" ] && [ -n "${ANDROID_ALL_JAR:-}" ]; then
  rm -rf "$W/android-extra"; mkdir -p "$W/android-extra/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/android-extra/AndroidManifest.xml"
  javap -constants -classpath "$ANDROID_ALL_JAR" 'android.R$attr' > "$W/android-extra/R-attr.txt"
  {
    echo '<resources>'
    for a in $MISSING_ATTRS; do
      id=$(perl -ne 'printf "0x%08x", $1 if /\bint '"$a"' = (\d+);/' "$W/android-extra/R-attr.txt")
      # names used as android:X that are no attribute (e.g. the manifest's android:name) are not in R.attr either
      [ -n "$id" ] && echo "  <attr name=\"$a\"/><public type=\"attr\" name=\"$a\" id=\"$id\"/>" && echo "android-build.sh: android:$a -> $id (from android-all)" >&2
    done
    echo '</resources>'
  } > "$W/android-extra/res/values/attrs.xml"
  "$AAPT" package -f -x -M "$W/android-extra/AndroidManifest.xml" -S "$W/android-extra/res" -F "$W/android-extra.apk" > "$W/android-extra.log" 2>&1 \
    || { cat "$W/android-extra.log" >&2; exit 1; }
  EXTRA_I=(-I "$W/android-extra.apk")
fi

# ---------------------------------------------------------------- 3. aapt
rm -rf "$W/r" "$GEN_SRC"; mkdir -p "$W/r" "$GEN_SRC"
APK=$W/resources.ap_
EXTRA=$(IFS=:; echo "${EXTRA_PACKAGES[*]}")
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$W/aapt/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${EXTRA_I[@]}" \
  -S "$APP_RES" "${LIB_RES_ARGS[@]}" \
  -m -J "$W/r" --output-text-symbols "$W" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$APK" 2> "$W/aapt.log" || { cat "$W/aapt.log" >&2; exit 1; }
# drop the noise: the extra "android" package makes aapt warn once per use of each attribute
grep -v -E 'ResourceType W .*(entry index|entry count)|libpng warning' "$W/aapt.log" >&2 || true

# ---------------------------------------------------------------- 4. R classes
APP_R_REL=$(echo "$APP_PACKAGE" | tr . /)/R.java
COMMITTED_R=$BASEDIR/src/main/java/$APP_R_REL
if [ -f "$COMMITTED_R" ]; then
  # every id in the committed R.java must be the id aapt gave that resource
  perl -e '
    my ($committed, $generated) = @ARGV; my (%gen, $cls);
    open my $g, "<", $generated or die; while (<$g>) { $cls = $1 if /class (\w+)\s*\{/; $gen{"$cls.$1"} = lc $2 if /int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/ }
    open my $c, "<", $committed or die; my $bad = 0;
    while (<$c>) { $cls = $1 if /class (\w+)\s*\{/; next unless /int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/;
      my ($k, $v) = ("$cls.$1", lc $2);
      if (!exists $gen{$k}) { print STDERR "R.java: $k = $v is not a resource of src/main/res\n"; $bad++ }
      elsif ($gen{$k} ne $v) { print STDERR "R.java: $k = $v but aapt gave it $gen{$k} (res/values/public.xml?)\n"; $bad++ } }
    exit($bad ? 1 : 0);' "$COMMITTED_R" "$W/r/$APP_R_REL" || { [ "${R_CHECK:-strict}" = warn ] || exit 1; }
  rm "$W/r/$APP_R_REL"
fi
cp -r "$W/r/." "$GEN_SRC/"

# every symbol a library's R.txt promises should now exist (warn only: some AARs list stale symbols)
cat "$W"/aar/*/R.txt 2>/dev/null | awk '{print $2"."$3}' | sort -u > "$W/lib-symbols.txt"
awk '{print $2"."$3}' "$W/R.txt" | sort -u > "$W/app-symbols.txt"
comm -23 "$W/lib-symbols.txt" "$W/app-symbols.txt" | sed 's/^/android-build.sh: warning: no resource for library symbol /' >&2 || true

# ---------------------------------------------------------------- 5. Robolectric
mkdir -p "$GEN_TEST_RES/com/android/tools"
cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MERGED
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
echo "android-build.sh: $(ls "$TARGET/aar"/*/*.aar | wc -l) AARs, R for ${#EXTRA_PACKAGES[@]} library packages, apk $APK"
