#!/usr/bin/env bash
# Test build step (generate-test-resources): makes the stand-in server's key and a
# self-signed certificate for every host name in stubs/standin/hosts, with keytool, and a
# trust store holding that certificate (-Djavax.net.ssl.trustStore in the surefire argLine).
# Nothing private is committed: both are made afresh whenever the hosts file changes.
set -euo pipefail
cd "$(dirname "$0")/.."
HOSTS=stubs/standin/hosts
D=target/standin
if [ -f $D/truststore.p12 ] && [ $D/truststore.p12 -nt $HOSTS ]; then
  exit 0
fi
mkdir -p $D
rm -f $D/server.p12 $D/truststore.p12 $D/server.crt
san=$(grep -v '^\s*#' $HOSTS | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
keytool -genkeypair -keystore $D/server.p12 -storetype PKCS12 -storepass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=${san%,}" -ext EKU=serverAuth 2>/dev/null
keytool -exportcert -keystore $D/server.p12 -storepass standin -alias standin -file $D/server.crt
keytool -importcert -noprompt -keystore $D/truststore.p12 -storetype PKCS12 -storepass standin \
  -alias standin -file $D/server.crt
