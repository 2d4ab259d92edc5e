#!/usr/bin/env bash
# Build step run by Maven in phase initialize: unpacks the AARs onto the class paths, links the
# app's and the libraries' resources with aapt into R and an apk for Robolectric.
set -euo pipefail
target=$1
rdir=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked

rm -rf "$work" "$rdir" "$target/classes" "$target/test-classes"
mkdir -p "$work" "$rdir" "$target/classes" "$target/test-classes"

resources=()
packages=()
unpack() {
    local from=$1 classes=$2
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        local dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$classes" = "$target/classes" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                # aapt 1 can't read these newer forms
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                    -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
                    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
                find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
                resources+=(-S "$dir/res")
            fi
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"
rm -f "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
    -I "$framework" -J "$rdir" -F "$target/resources.apk"

# The libraries read their resources through R classes of their own packages: each is the app's R.
app_r=$rdir/com/kanyor/mkplayer/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' "$app_r")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$package" = com.kanyor.mkplayer ] && continue
    dir=$rdir/${package//.//}
    mkdir -p "$dir"
    {
        echo "package $package;"
        echo "public final class R {"
        for type in $types; do
            echo "    public static class $type extends com.kanyor.mkplayer.R.$type {}"
        done
        echo "}"
    } > "$dir/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
CONFIG
