-- The XMPP server of the tests; prosody/start.sh starts it
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false

VirtualHost "localhost"
