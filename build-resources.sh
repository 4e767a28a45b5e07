#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder, after the AARs were copied to
# target/aars/main and target/aars/test. It unpacks each AAR, puts its classes on the class path
# (target/classes, test-only ones target/test-classes), and links the AARs' resources with the
# app's own by Debian's aapt into target/aapt/resources.ap_ and the library R classes.
set -euo pipefail
T=target
A=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$A/x" "$T/generated-sources/aapt"
mkdir -p "$A/x" "$T/aapt" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for f in "$A/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$A/x/$scope/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$out"
    done
  done
done

# aapt v1 rejects aapt2's short form <id name="x"/>.
find "$A/x" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# androidx.core declares android:lStar (API 31), which the API-29 framework-res lacks: a
# one-attribute package gives it its real id.
S=$A/android-stub
mkdir -p "$S/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$S/res/values/values.xml"
aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$A/android-stub.apk"

res=()
pkgs=()
for d in "$A"/x/main/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# The stub makes aapt warn "entry index(...) is beyond type entryCount"; those lines are harmless.
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$A/android-stub.apk" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_" > "$T/aapt/link.log" 2>&1; then
  cat "$T/aapt/link.log"
  exit 1
fi
grep -v 'is beyond type entryCount' "$T/aapt/link.log" || true
# The app's own R.java is hand-written in src/main/java; public.xml pins aapt's ids to it.
rm -f "$T/generated-sources/aapt/com/jalrovel/iptv/R.java"
