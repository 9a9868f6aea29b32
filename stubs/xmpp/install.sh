#!/bin/sh
# Installs the XMPP test server (Debian's prosody) when it is missing; .ci/run calls it before the tests.
command -v prosody >/dev/null 2>&1 || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody; }
# the package's own service is not used: the tests and the app's start run their own instance
if command -v systemctl >/dev/null 2>&1; then systemctl stop prosody >/dev/null 2>&1 || true; fi
exit 0
