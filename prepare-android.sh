#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources) from the project root: unpacks the AAR
# dependencies listed by maven-dependency-plugin into target/classes (test-only AARs into
# target/test-classes), then makes R and the resource apk with Debian's aapt, and tells
# Robolectric where the app's manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
packages=()
unpack() { # aar, classes dir
	local dir="$T/aar/$(basename "$1" .aar)"
	unzip -qo "$1" -d "$dir"
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		# aapt v1 with this framework-res knows no android:lStar, and wants ids as items.
		find "$dir/res" -name 'values*.xml' -exec sed -i \
			-e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
			-e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
		res+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
}

compile_aars=$(tr ':' '\n' < "$T/aar-compile.txt")
for aar in $compile_aars; do
	unpack "$aar" "$T/classes"
done
for aar in $(tr ':' '\n' < "$T/aar-test.txt"); do
	grep -qxF "$aar" <<< "$compile_aars" || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalronia.mapp
EOF
