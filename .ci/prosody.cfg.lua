-- XMPP server for the push test (started by .ci/run)
run_as_root = true
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
data_path = "target/prosody"
pidfile = "prosody.pid"
modules_enabled = { "roster", "saslauth", "disco", "register", "offline" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "target/prosody/prosody.log" }
VirtualHost "localhost"
