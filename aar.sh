#!/bin/bash
# Build step run by Maven (exec-maven-plugin) after the AARs are copied to target/aar: their classes
# (and libs/*.jar) are unpacked into target/classes, and their resources are linked with Debian's
# aapt into R sources (target/generated-sources/r) and the resource apk that Robolectric reads
# through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=()
for a in $T/aar/*.aar; do
	d=$T/aar-x/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
	done
	if [ -d "$d/res" ]; then
		# aapt 1 does not know the <id name=".."/> shorthand.
		find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
		RES+=(-S "$d/res")
	fi
	PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	"${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
	-J $T/generated-sources/r -F $T/resources.apk
# The app's own R.java is committed.
rm -f $T/generated-sources/r/asia/co/arc/blaze/union/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=asia.co.arc.blaze.union
EOP
