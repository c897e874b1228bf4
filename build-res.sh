#!/usr/bin/env bash
# Run by pom.xml after the AARs are copied to target/aar: puts each AAR's classes in target/classes,
# links the app's resources with each AAR's res/ through Debian's aapt into target/app.apk, compiles
# the generated R classes and tells Robolectric where the apk and manifest are.
set -e
cd "$(dirname "$0")"
t=target
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither the short <id name="X"/> nor the API 31 attribute android:lStar.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
        res+=(-S "$d/res")
    fi
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brisavex.tv
EOF
