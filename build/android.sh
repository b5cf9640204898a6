#!/usr/bin/env bash
# Android build step (run by pom.xml in generate-sources): unpacks each AAR that
# dependency:copy-dependencies put under target/aar, puts its classes into target/classes,
# and has Debian's aapt make R (app + each AAR package with resources) and the resource
# package that Robolectric reads.
set -euo pipefail
target=$1; framework=$2
unpacked=$target/aar-unpacked
rm -rf "$unpacked"; mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar); dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects <id name=".."/>; API 29's framework has no android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' \
            -e '/<item name="android:lStar">/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
echo "aapt: R generated from src/main/res (+ ${#packages[@]} AAR packages) into $target/generated-sources/r; resources in $target/resources.ap_"
