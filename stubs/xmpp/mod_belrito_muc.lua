-- BroadWorks room data for the XMPP test server's MUC (prosody lacks them): the configuration fields the
-- client sets (muc#maxhistoryfetch, muc#roomconfig_anonymity, the My Room conference fields) and the
-- guest client: the link seed (reset by urn:xmpp:belrito:guestclient:reset), kept with the room and shown
-- in its disco#info form, and the request of a web guest to enter, passed to the room's owners; the first
-- answer of an owner (status 1 accepted, 2 rejected) goes back to the guest.
local st = require "util.stanza";
local new_id = require "util.id".medium;
local mod_muc = module:depends("muc");
local CONFERENCE = { "muc#roomconfig_conferencetype", "muc#roomconfig_conferencedialinnumber",
	"muc#roomconfig_conferenceid", "muc#roomconfig_conferencebridgeid", "muc#roomconfig_conferencesecuritypin" };

local function data(room)
	room._data.belrito = room._data.belrito or { seed = new_id() };
	return room._data.belrito;
end

module:hook("muc-config-form", function(event)
	local room, d = event.room, data(event.room);
	table.insert(event.form, { name = "muc#maxhistoryfetch", type = "text-single",
		label = "Messages sent on join", value = tostring(room._data.history_length or 20) });
	table.insert(event.form, { name = "muc#roomconfig_anonymity", type = "list-single", label = "Anonymity",
		options = { { value = "nonanonymous", default = room._data.whois == "anyone" },
			{ value = "semianonymous", default = room._data.whois ~= "anyone" } } });
	for _, var in ipairs(CONFERENCE) do
		table.insert(event.form, { name = var, type = "text-single", value = d[var] or "" });
	end
end);

module:hook("muc-config-submitted/muc#maxhistoryfetch", function(event)
	local length = tonumber(event.value);
	if length and length >= 0 then
		event.room._data.history_length = length;
		event.status_codes["104"] = true;
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_anonymity", function(event)
	event.room._data.whois = event.value == "nonanonymous" and "anyone" or "moderators";
	event.status_codes["104"] = true;
end);

for _, var in ipairs(CONFERENCE) do
	module:hook("muc-config-submitted/" .. var, function(event)
		data(event.room)[var] = event.value ~= "" and event.value or nil;
		event.status_codes["104"] = true;
	end);
end

module:hook("muc-disco#info", function(event)
	local d = data(event.room);
	for _, var in ipairs(CONFERENCE) do
		table.insert(event.form, { name = var });
		event.formdata[var] = d[var];
	end
	table.insert(event.form, { name = "muc#roominfo_guestseed" });
	event.formdata["muc#roominfo_guestseed"] = d.seed;
	table.insert(event.form, { name = "muc#roominfo_guestroomname" });
	event.formdata["muc#roominfo_guestroomname"] = event.room.jid:match("^[^@]+");
end);

-- the owner resets the guest link: a new seed makes the old links useless
module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
	local stanza = event.stanza;
	if not stanza.tags[1]:get_child("x", "urn:xmpp:belrito:guestclient:reset") then return; end
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	if not room then
		event.origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
	elseif room:get_affiliation(stanza.attr.from) ~= "owner" then
		event.origin.send(st.error_reply(stanza, "auth", "forbidden"));
	else
		data(room).seed = new_id();
		room:save(true);
		event.origin.send(st.reply(stanza));
	end
	return true;
end, 10);

local GUEST = "urn:xmpp:belrito:guestclient";
local GUEST_TIMEOUT = 60;
local pending = {}; -- room jid -> requests of guests waiting for an answer, oldest first

module:hook("iq-set/bare/" .. GUEST .. ":guest", function(event)
	local stanza = event.stanza;
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	if not room then
		event.origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local request = stanza.tags[1];
	local first, last = request:get_child_text("firstname") or "", request:get_child_text("lastname") or "";
	local sent = false;
	for owner in room:each_affiliation("owner") do
		local sessions = prosody.bare_sessions[owner];
		for _, session in pairs(sessions and sessions.sessions or {}) do
			module:send(st.iq({ type = "set", from = room.jid, to = session.full_jid, id = new_id() })
				:tag("guest", { xmlns = GUEST })
				:text_tag("mucroom", room.jid):text_tag("firstname", first):text_tag("lastname", last)
				:text_tag("displayname", first .. " " .. last):text_tag("timeout", tostring(GUEST_TIMEOUT)));
			sent = true;
		end
	end
	if not sent then
		event.origin.send(st.error_reply(stanza, "wait", "recipient-unavailable", "no owner online"));
		return true;
	end
	pending[room.jid] = pending[room.jid] or {};
	table.insert(pending[room.jid], { origin = event.origin, stanza = stanza });
	return true;
end);

-- the owner's answer doesn't carry the request's id: it answers the room's oldest waiting guest
module:hook("iq/bare", function(event)
	local stanza = event.stanza;
	local answer = stanza.attr.type == "result" and stanza:get_child("guest", GUEST);
	if not answer then return; end
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	local waiting = pending[stanza.attr.to];
	if room and waiting and waiting[1] and room:get_affiliation(stanza.attr.from) == "owner" then
		local request = table.remove(waiting, 1);
		request.origin.send(st.reply(request.stanza):tag("guest", { xmlns = GUEST })
			:text_tag("status", answer:get_child_text("status") or "2"));
	end
	return true;
end, 10);
