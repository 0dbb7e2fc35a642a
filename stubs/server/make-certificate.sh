#!/usr/bin/env bash
# Makes, once, the stand-in store server's self-signed certificate for the *.example hosts
# (server.p12) and a trust store holding it (truststore.jks), which the app's JVM is given.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/store.cer"
names=dns:localhost,ip:127.0.0.1
for host in blobs promo cdn images storage store-images; do names=$names,dns:$host.example; done
keytool -genkeypair -alias store -keyalg RSA -keysize 2048 -validity 3650 -dname CN=blobs.example \
    -ext "SAN=$names" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias store -keystore "$dir/server.p12" -storepass changeit -file "$dir/store.cer"
keytool -importcert -noprompt -alias store -file "$dir/store.cer" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass changeit
