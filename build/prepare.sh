#!/usr/bin/env bash
# Run by Maven (generate-resources): puts the classes of the AARs in target/aars on the class
# path, links their resources and the app's with Debian's aapt2, tells Robolectric where they
# are, and makes the certificate and host entry of the stand-in update server (stubs/).
set -euo pipefail
T=target
rm -rf $T/res $T/gen && mkdir -p $T/res $T/classes $T/test-classes/com/android/tools
libs=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  aapt2 compile --dir "$d/res" -o "$d.zip"
  libs+=(-R "$d.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R $T/res/app.zip --stable-ids src/main/stable-ids.txt \
  -o $T/resources.ap_ --java $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/gen/cn/telteren/xinli/R.java   # the committed R.java is the app's R
javac -d $T/classes $(find $T/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

echo '127.0.0.1 updates.example localhost' > $T/hosts
[ ! -f $T/trust.p12 ] || exit 0
keytool -genkeypair -keystore $T/server.p12 -storepass changeit -alias server -keyalg RSA \
  -validity 3650 -dname CN=updates.example -ext san=dns:updates.example
keytool -exportcert -keystore $T/server.p12 -storepass changeit -alias server -file $T/server.crt
keytool -importcert -noprompt -keystore $T/trust.p12 -storepass changeit -alias server -file $T/server.crt
