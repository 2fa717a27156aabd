#!/bin/bash
# Starts prosody on 127.0.0.1:5222; registers alice and bob, password "secret".
set -e
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
pgrep -f "prosody --config" >/dev/null || { prosody --config "$cfg" -F > /tmp/prosody.log 2>&1 & }
for user in alice bob; do prosodyctl --config "$cfg" register $user localhost secret; done
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
cat /tmp/prosody.log; exit 1
