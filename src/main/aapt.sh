# Unpacks the AARs' classes into target/classes; aapt makes R and target/app.apk for Robolectric.
set -e
cd target
for a in aar/*.aar; do
  rm -rf ${a%.aar} && unzip -qo $a -d ${a%.aar}
  [ ! -f ${a%.aar}/classes.jar ] || unzip -qo ${a%.aar}/classes.jar -d classes
done
res= pk=androidx.compose.ui
for d in aar/media3-session-*/ aar/core-1.16*/ aar/media-1.7*/; do
  sed -i '/android:lStar/d' ${d}res/values/values.xml
  res="$res -S ${d}res" pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml)
done
mkdir -p generated-sources/r classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages $pk -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $res -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.apk
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
