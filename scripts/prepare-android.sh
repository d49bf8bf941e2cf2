#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (maven-antrun-plugin). Maven leaves AARs and
# apklibs off the class path, so this script:
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, Robolectric's own test
#     AARs (androidx.test.*) into target/aar-test-classes (on the tests' class path, not scanned
#     for tests);
#  2. unpacks the viewpagerindicator apklib's sources into target/generated-sources/vpi;
#  3. runs Debian's aapt over the app's resources and every library's res/, making R for the app
#     and each library package, and target/resources.ap_ for Robolectric;
#  4. makes the stand-in server's certificate, the trust store and the hosts file (target/stub-certs).
set -euo pipefail

base="${1:-$(pwd)}"
# The loopback address the stand-in server listens on; the hosts file points the app's hosts at it.
ip="${2:-127.0.0.1}"
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$t/aar" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r" "$t/generated-sources/vpi"

res_args=()
packages=(com.onesignal)

for f in "$t"/aars/*.aar; do
    name=$(basename "$f" .aar)
    dir="$t/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$f" -d "$dir"
    fi
    case "$name" in
        androidx.test.*) dest="$t/aar-test-classes" ;;
        *) dest="$t/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    case "$name" in androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

# viewpagerindicator: its sources compile with the app; one method clashes with a hidden
# LinearLayout method of android-all and is made protected.
for f in "$t"/aars/*.apklib; do
    dir="$t/apklib/$(basename "$f" .apklib)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$f" -d "$dir"
        cp -r "$dir/src/." "$t/generated-sources/vpi/"
        sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
            "$t/generated-sources/vpi/com/viewpagerindicator/IcsLinearLayout.java"
    fi
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    "${assets[@]}" \
    -F "$t/resources.ap_"
# src/main/java/lordeRio/application/Manifest.java is the app's own copy of the class aapt makes
# for the manifest's permission; keep that one.
rm -f "$t/generated-sources/r/lordeRio/application/Manifest.java"

# The stand-in server's certificate names every host the app calls.
certs="$t/stub-certs"
hosts="api.classifieds.example update-service.example appupdate.devhost.example images2.classifieds.example"
if [ ! -f "$certs/truststore.jks" ]; then
    mkdir -p "$certs"
    san="dns:localhost"
    for h in $hosts; do san="$san,dns:$h"; done
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=classifieds stand-in" -ext "SAN=$san" -storetype PKCS12 \
        -keystore "$certs/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias standin -keystore "$certs/server.p12" -storepass changeit -file "$certs/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$certs/standin.cer" -storetype JKS \
        -keystore "$certs/truststore.jks" -storepass changeit
fi
{
    echo "127.0.0.1 localhost"
    for h in $hosts; do echo "$ip $h"; done
} > "$certs/hosts"
