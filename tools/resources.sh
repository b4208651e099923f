#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aars, puts their classes in target/classes, and runs aapt over the app's and the AARs'
# resources: the libraries' R classes go to target/generated-sources/aapt, the resources to
# target/app.ap_ (read by Robolectric). The app's own R is src/main/java/com/alnevex/sync/R.java.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/generated-sources/aapt"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  [ -d "$d/res" ] || continue
  # aapt1 knows neither android:lStar (API 31) nor the <id name="x"/> shorthand.
  find "$d/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"\/>/d' \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/aapt" -F "$t/app.ap_"
rm "$t/generated-sources/aapt/com/alnevex/sync/R.java"
