#!/usr/bin/env bash
# Build and test from a clean checkout (Debian, root, Maven Central): installs aapt,
# Android's framework resources and unzip if they are missing, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
exec mvn -B -ntp test "$@"
