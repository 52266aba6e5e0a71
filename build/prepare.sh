#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, packages the
# resources with aapt for Robolectric, generates the libraries' R classes, and builds the native
# stand-ins from stubs/native. Usage: build/prepare.sh <basedir> <framework-res.apk> <jdk home>
set -euo pipefail
base=$1 framework=$2 jdk=$3
target=$base/target
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

# AARs: classes.jar (and libs/*.jar) unpacked next to the project's own classes; test AARs next
# to the test classes.
res_args=() packages=()
# Framework attributes that the given framework-res.apk knows; newer ones are dropped from the
# libraries' values below, as this aapt can't link them.
known=$target/framework-attrs.txt
aapt dump resources "$framework" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known"
for dir in main test; do
  out=$target/classes; [ "$dir" = test ] && out=$target/test-classes
  for aar in "$aars/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    x=$aars/x/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # Material's resources need appcompat's and the rest of its tree; only its classes are used.
    case $(basename "$aar") in material-*) continue ;; esac
    if [ "$dir" = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt (v1) knows no <id name=".."/> shorthand: write it as an id item.
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      find "$x/res" -name '*.xml' -path '*values*' -exec perl -0pi -e '
        BEGIN { local $/ = "\n"; open my $k, "<", "'"$known"'"; %k = map { chomp; ($_, 1) } <$k>; }
        s{\s*<(attr|item) name="android:(\w+)"(?:\s*/>|[^<]*</item>)}{$k{$2} ? $& : ""}ge' {} +
      res_args+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# Resources: the app's, the stand-ins', then the libraries' (overlays), into one resource APK.
app_res=(-S "$base/src/main/res")
[ -d "$base/stubs/res" ] && app_res+=(-S "$base/stubs/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# The stand-ins' resources belong to the Zendesk UI kit's package.
[ -d "$base/stubs/res" ] && packages+=(zendesk.ui.android)
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Robolectric reads the manifest and the resource APK from this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.game
PROPS

# Native stand-ins: one shared library per stubs/native/<name>.c.
for c in "$base"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
