#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and runs Debian's aapt over the
# app's and the libraries' resources: R for com.obberen and the library packages, and the linked resource package.
# Arguments: the AAR folder (main/ and test/ inside), framework-res.apk, the target folder.
set -euo pipefail
aars=$1; framework=$2; target=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for scope in main test; do
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$aars/main/$(basename "$aar")" ] && continue
        dir=$aars/x/$(basename "$aar" .aar)
        mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] && [ -d "$dir/res" ] || continue
        # aapt 1 rejects three newer forms: rewrite them to the older syntax with the same meaning.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
