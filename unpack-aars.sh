#!/bin/bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied into
# target/aars (and target/test-aars): their classes go into target/classes (test-only ones into
# target/test-classes), and Debian's aapt makes R and the resource package from the app's res/ and
# theirs. Old aapt needs a few of their resource files in its own older syntax.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes test-classes generated-sources/r
res=() packages=()
unpack() {
    dir=aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
}
for aar in aars/*.aar; do unpack "$aar" classes; done
for aar in test-aars/*.aar; do [ -f "aars/$(basename "$aar")" ] || unpack "$aar" test-classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# aapt's javadoc in R.java slows javac down a lot.
find generated-sources/r -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
