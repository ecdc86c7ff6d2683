#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml:
#   prepare       unpack the AARs' classes, link the resources with aapt (R sources and the resource
#                 apk), write Robolectric's test_config.properties
#   kotlin main   compile src/main/java's Kotlin (with the Kotlin Android Extensions plugin)
#   kotlin test   compile src/test/java's Kotlin (seeing the Java stand-ins in stubs/java)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.evririo.projects.vanoord
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

prepare() {
  mkdir -p $T/classes $T/test-classes $T/aar-x
  local packages=() resdirs=()
  for aar in $T/aar/*.aar; do
    local name x
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    if [ ! -d "$x" ]; then
      unzip -q -o "$aar" -d "$x"
      [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $T/classes 2>/dev/null || true
      for jar in "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes 2>/dev/null || true; done
      if [ -d "$x/res" ]; then
        # aapt 1 rejects three things in these resources: <id name> in values, format on an
        # android: attr inside a styleable, and forward @id/ references in layouts.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$x/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
    fi
    if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
      resdirs+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
  for aar in $T/aar-test/*.aar; do
    unzip -q -o -d $T/aar-x/test "$aar" classes.jar
    unzip -q -o $T/aar-x/test/classes.jar -d $T/test-classes 2>/dev/null || true
  done

  # aapt rewrites every R source, so it runs only when the resources changed.
  local sum
  mkdir -p src/main/assets
  sum=$(find src/main/AndroidManifest.xml src/main/res src/main/assets -type f 2>/dev/null | sort | xargs cat | md5sum)
  if [ "$sum" != "$(cat $T/resources.md5 2>/dev/null)" ] || [ ! -f $T/resources.ap_ ]; then
    rm -rf $T/generated-sources/r
    mkdir -p $T/generated-sources/r
    local extra
    extra=$(IFS=:; echo "${packages[*]}:com.evririo.projects:com.evririo.kutils")
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
      -A src/main/assets -I $FRAMEWORK --custom-package $PKG --extra-packages "$extra" \
      -J $T/generated-sources/r -F $T/resources.ap_
    echo "$sum" > $T/resources.md5
  fi

  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
EOF
}

kotlin() {
  local kind=$1 out=$T/kotlin-$1 dest classpath sources=()
  if [ "$kind" = main ]; then
    dest=$T/classes
    classpath="$T/classes:$(cat $T/classpath.txt)"
    while IFS= read -r f; do sources+=("$f"); done < <(find src/main/java -name '*.kt' -o -name '*.java' | grep -v 'R\$id.java')
    # Kotlin reads only the R classes that its sources import.
    for p in com/evririo/projects/vanoord com/evririo/projects com/evririo/kutils androidx/appcompat; do
      sources+=($T/generated-sources/r/$p/R.java)
    done
  else
    dest=$T/test-classes
    # test-parameter-injector (from Robolectric) holds module metadata too new for this compiler.
    classpath="$T/test-classes:$T/classes:$(tr ':' '\n' < $T/test-classpath.txt | grep -v test-parameter-injector | paste -sd:)"
    [ -d src/test/java ] || return 0
    # The stand-ins' Java in stubs/java is given too, so that tests can call it; javac compiles it later.
    while IFS= read -r f; do sources+=("$f"); done < <(find src/test/java stubs/java -name '*.kt' -o -name '*.java')
    # kotlinc refuses a list of Java sources alone.
    case " ${sources[*]} " in *".kt "*) ;; *) return 0 ;; esac
  fi
  # Compiles only when a source is newer than the last compile.
  if [ -f "$out.stamp" ] && [ -z "$(find "${sources[@]}" -newer "$out.stamp" -print -quit)" ]; then
    cp -r "$out"/. "$dest"/
    return 0
  fi
  rm -rf "$out"
  mkdir -p "$out"
  touch "$out.stamp.new"
  java -Xmx3g -cp "$(echo $T/kotlinc/*.jar | tr ' ' :)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check -nowarn -Xnullability-annotations=@android.annotation:warn \
    -Xplugin=$T/kotlinc/android-extensions.jar \
    -P "plugin:org.jetbrains.kotlin.android:package=$PKG" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -classpath "$classpath" -d "$out" "${sources[@]}"
  mv "$out.stamp.new" "$out.stamp"
  cp -r "$out"/. "$dest"/
}

"$@"
