-- The app's location sharing on jabber:iq:location, in the forms its client writes
-- (extentions/hereiam/LocationIqSender through LocationQuery, read back by parseLocationItems):
--   set <lat/><lon/>                    stores the sender's latest location
--   set <contact/><mode>add|remove</mode>  lets that contact see it, or no longer
--   get <jids/> (comma-separated)       one <item jid=""><lat/><lon/></item> per asked JID that
--                                        lets the asker see its stored location
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_prep = require "util.jid".prep;
local jid_split = require "util.jid".split;

local locations = module:open_store("location");
local shares = module:open_store("location_shares");

module:add_feature("jabber:iq:location");

module:hook("iq-set/host/jabber:iq:location:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query, user = stanza.tags[1], origin.username;
	local lat, lon = query:get_child_text("lat"), query:get_child_text("lon");
	local contact, mode = jid_prep(query:get_child_text("contact")), query:get_child_text("mode");
	if not user then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
	elseif tonumber(lat) and tonumber(lon) then
		locations:set(user, { lat = lat, lon = lon });
		origin.send(st.reply(stanza));
	elseif contact and (mode == "add" or mode == "remove") then
		local allowed = shares:get(user) or {};
		allowed[jid_bare(contact)] = mode == "add" or nil;
		shares:set(user, allowed);
		origin.send(st.reply(stanza));
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
	end
	return true;
end);

module:hook("iq-get/host/jabber:iq:location:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local asker = jid_bare(stanza.attr.from);
	local reply = st.reply(stanza):query("jabber:iq:location");
	for contact in (stanza.tags[1]:get_child_text("jids") or ""):gmatch("[^,%s]+") do
		local node, host = jid_split(jid_prep(contact));
		local allowed = node and host == module.host and shares:get(node);
		local location = allowed and allowed[asker] and locations:get(node);
		if location then
			reply:tag("item", { jid = node .. "@" .. host })
				:text_tag("lat", location.lat):text_tag("lon", location.lon):up();
		end
	end
	origin.send(reply);
	return true;
end);
