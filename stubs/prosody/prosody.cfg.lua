-- Local chat server for runs and tests (Debian's prosody 0.12), started by start.sh.
-- Everything it writes goes under the work folder that start.sh passes in PROSODY_WORK.
local work = ENV_PROSODY_WORK

run_as_root = true
pidfile = work .. "/prosody.pid"
data_path = work .. "/data"
log = { info = work .. "/prosody.log" }
certificates = work -- localhost.crt and localhost.key, made by start.sh

-- the app's own server features: jabber:iq:location and the contact lookup on jabber:iq:search
plugin_paths = { ENV_PROSODY_MODULES }

modules_enabled = {
    "disco"; "roster"; "saslauth"; "tls";
    "register"; "vcard"; "ping"; "smacks"; "posix";
    "location"; "contact_search";
}
modules_disabled = { "s2s" }

c2s_require_encryption = true
allow_registration = true
authentication = "internal_hashed"

VirtualHost "localhost"

Component "muc.localhost" "muc"
    modules_enabled = { "muc_maxhistoryfetch" }

Component "proxy.localhost" "proxy65"
    proxy65_address = "localhost"
