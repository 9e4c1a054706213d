#!/bin/bash
# Makes the LicApi stand-in's key (self-signed, for 127.0.0.1). The tests and the UI kit example
# trust it through javax.net.ssl.trustStore. Run by Maven in generate-test-resources.
set -e
[ -f target/licapi.p12 ] || keytool -genkeypair -alias licapi -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
    -keystore target/licapi.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
