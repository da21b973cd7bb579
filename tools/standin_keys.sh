#!/bin/bash
# Makes the stand-in server's TLS key store (self-signed RSA cert for the video host's names,
# localhost and 127.0.0.1) and a trust store holding that cert, also as a raw resource for aapt;
# run by the build (pom.xml).
# Usage: standin_keys.sh <out-dir> [keytool]
set -euo pipefail
out="$1"
keytool="${2:-keytool}"
pass=KEYSTORE_PASSWORD
san="dns:dev.player.example,dns:meta.example,dns:dev.videohost.example,dns:meta.videohost.example"
san="$san,dns:meta-service.example,dns:localhost,ip:127.0.0.1"

mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/standin.crt"
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stand-in server" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass"
"$keytool" -exportcert -rfc -alias standin -file "$out/standin.crt" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass"
"$keytool" -importcert -noprompt -alias standin -file "$out/standin.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
# the same trust store, as the raw resource the licence requests pin (public.xml keeps its id)
mkdir -p "$out/res/raw"
cp "$out/truststore.p12" "$out/res/raw/license_truststore.p12"
