#!/bin/bash
# Makes R and the resource package with Debian's aapt from src/main/res and the AARs' res/,
# puts the AARs' classes where javac and surefire see them, and tells Robolectric where the
# manifest and the resources are.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/classes/com/android/tools
RES=""; PKGS=""
for a in $T/aars/*.aar; do
	n=$(basename "$a" .aar); d=$T/aar/$n
	mkdir -p $d; (cd $d && jar xf ../../../$a)
	case $n in monitor-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
	[ -f $d/classes.jar ] && (cd $out && jar xf ../../$d/classes.jar)
	if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
		RES="$RES -S $d/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
		PKGS="$PKGS:$p"
	fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" -M src/main/AndroidManifest.xml \
	-S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/classes/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
	"$PWD/$T/classes/resources.ap_" > $T/classes/com/android/tools/test_config.properties
