#!/bin/sh
# Makes the stand-in cloud's TLS key pair (target/tls/cloud.p12, for its HTTPS port) and a trust store
# holding only its certificate (target/tls/trust.p12), which surefire gives the JVM as javax.net.ssl.trustStore.
set -e
cd "$(dirname "$0")/.."
d=target/tls
[ -f $d/trust.p12 ] && exit 0
rm -rf $d && mkdir -p $d
keytool -genkeypair -keystore $d/cloud.p12 -storetype PKCS12 -storepass changeit -alias cloud -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=query.yahooapis.com -ext SAN=dns:query.yahooapis.com,dns:service.growbox.example,dns:service.example,dns:accounts.example,ip:127.0.0.1
keytool -exportcert -keystore $d/cloud.p12 -storepass changeit -alias cloud -file $d/cloud.crt
keytool -importcert -noprompt -keystore $d/trust.p12 -storetype PKCS12 -storepass changeit -alias cloud -file $d/cloud.crt
