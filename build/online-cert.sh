#!/bin/bash
# For the replacement of the app's online services (which can't be had here; stubs/host/.../online):
# makes, only when missing, its self-signed key pair for the services' three host names, a trust
# store holding its certificate, and a hosts file pointing those names at the test JVM's address.
set -e
cd "$(dirname "$0")/.."
out=target/online
names="www.share-service.example api.songdrive.example www.app-stats.example"
mkdir -p "$out"
if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.cer"
    san=$(echo $names | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')
    keytool -genkeypair -alias online -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.share-service.example" \
        -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias online -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
    keytool -importcert -noprompt -alias online -file "$out/server.cer" -keystore "$out/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi
if [ ! -f "$out/hosts" ]; then
    { echo "127.0.0.1 localhost"; for n in $names; do echo "10.213.0.1 $n"; done; } > "$out/hosts"
fi
