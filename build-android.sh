#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin copied the AARs into target/aar/{main,test}.
#  1. unpacks every AAR, puts its classes.jar (+ libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/,
#     generating R.java for the app (+ R.txt), then R.java for every library
#     package from its own R.txt with the final ids, and a
#     resource APK for Robolectric;
#  3. writes com/android/tools/test_config.properties for Robolectric;
#  4. copies src/main/java, less the files named in excluded-sources.txt, to
#     target/generated-sources/app, which kotlinc and javac compile;
#  5. builds the JNI libraries (src/main/cpp/NAME/*.c and stubs/native/NAME/*.c)
#     with gcc into target/jni/libNAME.so (java.library.path of tests and the start).
set -euo pipefail
BASE=${1:-$(pwd)}
T="$BASE/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

X="$T/aar-unpacked"
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# aapt v1 predates some aapt2-only syntax found in AAR values files:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> inside declare-styleable -> no format
#  <dimen name="x">30%</dimen>            -> <item type="dimen" format="fraction" ...>
#  forward references "@id/x" in layouts/xml (x defined further down) -> "@+id/x"
sanitize_res() {
  # resource dirs qualified for API > 29 reference framework resources that the
  # API 29 framework-res.apk lacks (e.g. @android:color/system_neutral1_1000)
  find "$1" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g' 
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
}

res_dirs=()
libs=()
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d="$X/$kind/$name"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      # exit code 1 = warning only (e.g. an empty classes.jar)
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" || [ $? -eq 1 ]; fi
    done
    if [ "$kind" = main ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        [ "${SANITIZE:-1}" = 1 ] && sanitize_res "$d/res"
        res_dirs+=(-S "$d/res")
        [ -n "$pkg" ] && [ -s "$d/R.txt" ] && libs+=("$pkg=$d/R.txt")
      fi
    fi
  done
done

# assets: libraries' (pdfbox-android ships 4.7 MB of them) then the app's on top
A="$T/merged-assets"; rm -rf "$A"; mkdir -p "$A"
for d in "$X"/main/*/assets; do [ -d "$d" ] && cp -r "$d/." "$A/"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/"

app_res=()
[ -d "$BASE/src/main/res" ] && app_res=(-S "$BASE/src/main/res")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_dirs[@]}" -A "$A" \
  -J "$T/generated-sources/r" --output-text-symbols "$T" \
  --extra-packages com.welnoren.qr_rec \
  -F "$T/resources.ap_"

# R classes of the libraries: only the symbols listed in each AAR's R.txt, with the
# final ids from the app's R.txt (like AGP; aapt --extra-packages would copy every
# symbol into every library's R: 28 x 2.4 MB of Java here)
for lib in "${libs[@]}"; do
  lpkg=${lib%%=*}; ltxt=${lib#*=}
  out="$T/generated-sources/r/${lpkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  awk -v pkg="$lpkg" '
    FNR == NR { k = $2 " " $3; app[k] = $0; next }
    { k = $2 " " $3; if (!(k in app) || seen[k]++) next
      n = split(app[k], f, " "); t = f[2]
      if (f[1] == "int[]") { v = app[k]; sub(/^[^{]*/, "", v); decl = "int[] " f[3] " = " v }
      else decl = "int " f[3] " = " f[4]
      body[t] = body[t] "    public static final " decl ";\n"; if (!(t in order)) { order[t] = ++nt; types[nt] = t } }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}" }' "$T/R.txt" "$ltxt" > "$out"
done

cp "$BASE/src/main/AndroidManifest.xml" "$T/AndroidManifest.xml"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$A
android_custom_package=$pkg
EOF
# sources to compile: all of src/main/java but the files kept out of the build
S="$T/generated-sources/app"; rm -rf "$S"; cp -r "$BASE/src/main/java" "$S"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/excluded-sources.txt" | while read -r f; do
  if [ -n "$f" ]; then rm -rf "$S"/$f; fi
done

# JNI libraries
J="$T/jni"; mkdir -p "$J"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for d in "$BASE"/src/main/cpp/*/ "$BASE"/stubs/native/*/; do
  [ -d "$d" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$d"*.c -o "$J/lib$(basename "$d").so" -ljpeg -lm
done

echo "build-android.sh: R.java for $pkg + ${#libs[@]} library packages: ${libs[*]%%=*}"
