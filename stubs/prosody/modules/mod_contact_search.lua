-- The app's contact lookup on jabber:iq:search (contacts/ContactSyncTask): a set whose data form
-- holds a "search" field of JIDs, comma- or line-separated; the answer is a result form with a
-- row of "jid" and "number" = "true" for each asked JID that has an account on this host.
local st = require "util.stanza";
local jid_prep = require "util.jid".prep;
local jid_split = require "util.jid".split;
local user_exists = require "core.usermanager".user_exists;

module:add_feature("jabber:iq:search");

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local form = stanza.tags[1]:get_child("x", "jabber:x:data");
	local reply = st.reply(stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("reported")
			:tag("field", { var = "jid", type = "jid-single" }):up()
			:tag("field", { var = "number", type = "boolean" }):up()
		:up();
	for field in (form or st.stanza("x")):childtags("field") do
		if field.attr.var == "search" then
			for value in field:childtags("value") do
				for contact in value:get_text():gmatch("[^,%s]+") do
					local node, host = jid_split(jid_prep(contact));
					if node and host == module.host and user_exists(node, host) then
						reply:tag("item")
							:tag("field", { var = "jid" }):text_tag("value", node .. "@" .. host):up()
							:tag("field", { var = "number" }):text_tag("value", "true"):up()
						:up();
					end
				end
			end
		end
	end
	origin.send(reply);
	return true;
end);
