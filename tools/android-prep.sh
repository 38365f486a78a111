#!/usr/bin/env bash
# Build step (generate-sources): what Gradle's Android plugin would do for this Maven build.
#  1. unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, or
#     target/test-classes for test-only AARs;
#  2. links src/main/AndroidManifest.xml and src/main/res with every AAR's res/ in one aapt run,
#     giving target/resources.ap_ (read by Robolectric) and the R classes of the libraries.
# The app's own R classes are in the sources, with their ids pinned in res/values/public.xml.
set -euo pipefail
target=$1
framework=$2
work=$target/aar-work
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/gen/r"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (not in API 29's res).
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#android:lStar#lStar#g' {} +
        fi
    fi
    dest=$target/test-classes
    [ -f "$target/aars/main/$name.aar" ] && dest=$target/classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'androidx.viewpager' | paste -sd: -)
rm -rf "$target/gen/r" && mkdir -p "$target/gen/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$target/gen/r" \
    --extra-packages "$extra"
# The sources hold these R classes themselves.
rm -rf "$target/gen/r/it"
