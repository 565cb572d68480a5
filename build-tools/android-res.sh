#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt v1 and puts the AARs' classes on the class path.
# Called by Maven (generate-sources) after copy-dependencies has put the AARs in target/aar/{main,test}
# (test: all AARs of the test class path; only those not in main are used).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/aapt" "$T/aapt"
mkdir -p "$T/aar-res" "$T/generated-sources/aapt" "$T/aapt" "$T/classes" "$T/test-classes"

res_args=() packages=()
for scope in main test; do
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
        dir=$T/aar-res/$(basename "$aar" .aar)
        mkdir -p "$dir"
        # unzip exits 11 when an AAR lacks one of the names (no libs/, no res/).
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" >/dev/null 2>&1 || [ $? = 11 ]
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# aapt v1 (API 29) predates some constructs of the libraries' res/: rewrite them.
find "$T/aar-res" -path '*/res/values*' -name '*.xml' -exec perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<attr name="android:lStar"\s*\/>//g' {} +
# Ids that library layouts reference with @id before any @+id declares them.
mkdir -p "$T/aar-res/forward-ids/res/values"
{ echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$T"/aar-res/*/res/layout* | sort -u | sed 's|"@id/\(.*\)"|<item type="id" name="\1"/>|'
  echo '</resources>'; } > "$T/aar-res/forward-ids/res/values/ids.xml"
res_args+=(-S "$T/aar-res/forward-ids/res")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" -A src/main/assets \
    -F "$T/resources.ap_" -J "$T/generated-sources/aapt" --output-text-symbols "$T/aapt"

# androidx.core reads ColorStateListItem_android_lStar (API 31, unknown to aapt): give it the index of its own lStar.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/aapt" | xargs -r perl -0pi -e \
    's/(int ColorStateListItem_lStar\s*=\s*(\d+);)/$1\n        public static final int ColorStateListItem_android_lStar = $2;/'

# The project keeps its own R.java; aapt's must match it id for id.
rm "$T/generated-sources/aapt/com/ixlebex/probe/R.java"
awk '/public static final class/ {type=$5} /public static int/ {gsub(/;/, "", $6); printf "%s %s 0x%08x\n", type, $4, $6}' \
    src/main/java/com/ixlebex/probe/R.java | while read -r type name id; do
    grep -q "^int $type $name $id\$" "$T/aapt/R.txt" || { echo "R.java $type.$name=$id differs from aapt's R.txt" >&2; exit 1; }
done
