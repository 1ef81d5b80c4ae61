#!/usr/bin/env bash
# Puts the AndroidX libraries on the class path and builds the app's resource apk.
# Maven can't resolve the AndroidX POMs or read AARs, so this fetches a flat list of
# artifacts (no transitive ones), unpacks their classes into target/classes and links
# the app's res with every AAR's res through Debian's aapt. Run by the pom at
# generate-sources from the project's root; after a change to res or the list, `mvn clean`.
set -euo pipefail
T=target
[ -f $T/android-libs.done ] && exit 0
mkdir -p $T/classes $T/aar $T/r-gen
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < build/android-libs.txt
  echo '</dependencies></project>'
} > $T/libs-pom.xml
mvn -q -B -f $T/libs-pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$T/deps"

unpack() { # a jar's classes into target/classes, service files appended
  unzip -q -o "$1" -x 'META-INF/services/*' module-info.class 'META-INF/versions/*' -d $T/classes
  for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
    mkdir -p $T/classes/META-INF/services
    unzip -p "$1" "$s" >> $T/classes/$s
    echo >> $T/classes/$s
  done
}
packages=()
for f in $T/deps/*; do
  name=$(basename "$f")
  case $f in
    *.jar) unpack "$f" ;;
    *.aar)
      d=$T/aar/${name%.aar}
      unzip -q -o "$f" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$d" 2>/dev/null || true
      [ -f "$d/classes.jar" ] && unpack "$d/classes.jar"
      if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
      fi ;;
  esac
done
# aapt 1 knows neither <id name=…/> in values nor the API 31 attribute lStar.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +

res=()
for r in $T/aar/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/r-gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java (public.xml gives its ids); the libraries' R classes are compiled here.
rm $T/r-gen/org/obnodex/findpkgid/R.java
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
touch $T/android-libs.done
