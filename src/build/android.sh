#!/usr/bin/env bash
# Maven's process-resources step (pom.xml), run in target/ with the project folder and Android's
# framework-res.apk: unpacks each AAR's classes into classes/, then links the app's resources, with
# those of the AARs whose R classes the libraries' code reads, into resources.ap_ (manifest and
# assets included), the package that Robolectric loads. The app keeps its own R.java; the
# libraries' R classes are compiled from what aapt writes for them.
set -euo pipefail
base=$1; framework=$2
mkdir -p classes aarjars
for a in aars/*.aar; do
  d=aarjars/$(basename "$a" .aar); mkdir -p "$d"
  unzip -qo "$a" classes.jar 'libs/*.jar' -d "$d" 2>/dev/null || true
  for j in $(find "$d" -name '*.jar'); do
    unzip -qo "$j" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' META-INF/MANIFEST.MF
  done
done
res=(); pk=()
for n in play-services-basement play-services-base; do
  d=aarres/$n; mkdir -p $d
  unzip -qo aars/$n-[0-9]*.aar 'res/*' AndroidManifest.xml -d $d
  res+=(-S $d/res); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf gen; mkdir gen
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -A "$base/src/main/assets" -I "$framework" -F resources.ap_ -J gen
rm gen/com/callalor/pro2/R.java
javac -nowarn -d classes $(find gen -name R.java)
