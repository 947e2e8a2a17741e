#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): android-res.sh <basedir> <build dir> <R package>
# Needs: apt-get install aapt android-framework-res unzip; node + npm.
# Reads <build dir>/aar-main.path and aar-all.path (written by dependency:build-classpath), then
#  1. npm ci (react-native-webview, package-lock.json) and copies its Java/Kotlin sources to
#     target/generated-sources/webview (openFileChooser made public: android-all has it public);
#  2. unpacks every AAR; its classes.jar + libs/*.jar go to target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs), so they are on the compile and test class paths;
#  3. runs aapt once over src/main/res + every AAR's res -> R.java for the project package and for
#     every AAR package (--extra-packages) in target/generated-sources/aapt, and target/resources.ap_;
#  4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
base=$1 out=$2 pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [[ -f $fw ]] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/aapt x=$out/aar web=$out/generated-sources/webview
[[ -d $base/node_modules/react-native-webview ]] || (cd "$base" && npm ci --ignore-scripts --no-audit --no-fund)
rm -rf "$x" "$gen" "$web"
mkdir -p "$x" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
cp -r "$base/node_modules/react-native-webview/android/src/main/java" "$web"
sed -i 's/protected void openFileChooser/public void openFileChooser/' "$web/com/reactnativecommunity/webview/RNCWebViewManager.java"
main=$(cat "$out/aar-main.path")
IFS=: read -r -a aars < "$out/aar-all.path" || true
res=(-S "$base/src/main/res") pkgs=()
for aar in "${aars[@]}"; do
  [[ -n $aar ]] || continue
  d=$x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [[ ":$main:" == *":$aar:"* ]]; then dest=$out/classes; else dest=$out/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [[ -f $j ]]; then unzip -q -o "$j" -d "$dest"; fi
  done
  [[ $dest == "$out/classes" ]] || continue
  has_res=
  if [[ -d $d/res && -n $(ls -A "$d/res") ]]; then has_res=1; res+=(-S "$d/res"); fi
  # an AAR's classes use <its package>.R, also for its dependencies' resources (listed in R.txt)
  if [[ -n $has_res || -s $d/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# aapt v1 rejects two things aapt2 accepts in AAR values: <id name=".."/> and format= on an android: attr
find "$x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vx "$pkg" || true; } | sort -u | paste -sd: -)
args=()
[[ -n $extra ]] && args+=(--extra-packages "$extra")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" "${res[@]}" "${args[@]}" \
  -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
