#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# - each AAR's classes.jar and libs/*.jar are unpacked onto the class path (test-only AARs onto the
#   test class path); each META-INF/*.kotlin_module keeps a name unique to its AAR;
# - the AARs' and the app's resources are compiled and linked by Debian's aapt2 against Debian's
#   framework-res.apk into target/resources.apk and the R classes of every AAR package. The app's
#   own R is the hand-written src/main/java/com/valnotor/iptvtv/R.java: its ids are pinned with
#   --stable-ids, so aapt2's copy of it is dropped.
# - target/test-manifest.xml: the app's manifest plus the ComponentActivity that Compose tests host
#   screens in, for Robolectric; resources.apk is linked with it, as Robolectric takes the
#   activities from the apk's manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res" "$T/generated-sources/r" "$T/classes/META-INF" "$T/test-classes/META-INF"

unpack() { # $1 = aar, $2 = classes dir
  local name dir j
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: the jar holds nothing else
    mkdir -p "$dir/meta"
    unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$dir/meta" 2>/dev/null || true
    for m in "$dir"/meta/META-INF/*.kotlin_module; do
      if [ -f "$m" ]; then mv "$m" "$2/META-INF/${name}_$(basename "$m")"; fi
    done
  done
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

# androidx.core declares android:lStar (API 31), which the API 29 framework-res.apk lacks.
sed -i '/<attr name="android:lStar"\/>/d' "$T"/aar/core-1*/res/values/values.xml

links=() packages=()
for a in "$T"/aars/main/*.aar; do
  name=$(basename "$a" .aar); dir="$T/aar/$name"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip" || { echo "aapt2 compile $name failed: $?"; exit 1; }
    links+=(-R "$T/res/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip" || { echo "aapt2 compile app failed: $?"; exit 1; }

sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest.xml"

# Stable ids from the hand-written R.java ("public static int name = 2131034113;" inside "class type").
awk '/static final class/ { type = $5 }
     /public static int/ { n = $4; v = $6; sub(";", "", v); if (type == "style") gsub("_", ".", n);
                           printf "com.valnotor.iptvtv:%s/%s = 0x%08x\n", type, n, v }' \
  src/main/java/com/valnotor/iptvtv/R.java > "$T/res/stable-ids.txt"

aapt2 link -o "$T/resources.apk" -I "$FW" --manifest "$T/test-manifest.xml" --auto-add-overlay \
  --stable-ids "$T/res/stable-ids.txt" --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${links[@]}" -R "$T/res/app.zip" \
  || { echo "aapt2 link failed: $?"; exit 1; }
rm "$T/generated-sources/r/com/valnotor/iptvtv/R.java"

