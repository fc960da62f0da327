#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied into target/aars (their classes onto the class paths)
# and links their resources with the app's through Debian's aapt, which writes the R classes and
# target/resources.ap_ for Robolectric.
set -euo pipefail
res=() packages=()
for kind in main test; do
  classes=target/classes; [ "$kind" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$classes" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$classes/META-INF"
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      # aapt (1) reads <item type="id" name="x"/> only, not aapt2's <id name="x"/>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
