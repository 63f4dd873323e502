-- The room setting the app answers in its room configuration form
-- (activities/group/AddedGroupParticipants): "muc#maxhistoryfetch", the number of past messages
-- the room hands to a member who joins, kept as the room's history length.
module:hook("muc-config-form", function(event)
	table.insert(event.form, {
		name = "muc#maxhistoryfetch";
		type = "text-single";
		datatype = "xs:integer";
		label = "Maximum number of history messages returned by room";
		value = event.room:get_historylength();
	});
end);

module:hook("muc-config-submitted/muc#maxhistoryfetch", function(event)
	if event.room:set_historylength(tonumber(event.value)) then
		event.status_codes["104"] = true;
	end
end);
