#!/bin/bash
# Unpacks the aar dependencies (classes onto the classpath, res for aapt) and runs Debian's aapt
# once: R for the app and every aar package, and the resources apk that Robolectric reads.
set -e
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/aar/test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar/all/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/x/$name"
	rm -rf "$dir" && mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	# the app's aars go to its classes, Robolectric's own ones to the tests' classpath
	out="$target/aar/test-classes"
	[ -f "$target/aar/main/$name.aar" ] && out="$target/classes"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
	"${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.meldadex.flickrdailyshow
EOF
