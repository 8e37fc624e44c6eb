#!/bin/bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied to target/aar (classes for
# compile and test, resources for aapt) and makes, with Debian's aapt, the resource apk that
# Robolectric loads and the R classes of the libraries. The app's own R is the committed one.
set -e
cd "$(dirname "$0")"
t=target
r=$t/generated-sources/r
rm -rf $t/aar-res $r
mkdir -p $t/aar-res $r $t/classes $t/test-classes
res=()
pkgs=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    out=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 knows neither <id name=.../> nor android:lStar (API 31)
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"[^>]*\/>/<item name="\1" type="id"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ] && [ "$pkg" != androidx.savedstate.ktx ]; then
        pkgs+=("$pkg")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# the committed pl/ralrifen/eglerta/R.java is the app's R
mv $r/pl/ralrifen/eglerta/R.java $t/R.generated
# core reads the attribute dropped above through this field
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar=\(.*\)$/&\n\1android_lStar=\2/' $r/androidx/core/R.java
