-- Ways of the BroadWorks server that the client (smack 3.x) relies on, added to the XMPP test server on every
-- stanza it sends to a client:
--  * legacy error codes (XEP-0086): the client recognises errors such as "item-not-found(404)" by them;
--  * in a MUC self-presence the status 201 (room created) comes last: smack 3.x keeps one status only;
--  * pubsub event payloads published without a namespace of their own come without one (the client looks
--    for "<last-update>" and "<status>" in the event).
local filters = require "util.filters";
local CODES = { ["bad-request"] = 400, ["conflict"] = 409, ["feature-not-implemented"] = 501, ["forbidden"] = 403,
	["gone"] = 302, ["internal-server-error"] = 500, ["item-not-found"] = 404, ["jid-malformed"] = 400,
	["not-acceptable"] = 406, ["not-allowed"] = 405, ["not-authorized"] = 401, ["payment-required"] = 402,
	["recipient-unavailable"] = 404, ["redirect"] = 302, ["registration-required"] = 407,
	["remote-server-not-found"] = 404, ["remote-server-timeout"] = 504, ["resource-constraint"] = 500,
	["service-unavailable"] = 503, ["subscription-required"] = 407, ["unexpected-request"] = 400 };

local function add_code(stanza)
	if stanza.attr.type ~= "error" then return; end
	local err = stanza:get_child("error");
	if err and not err.attr.code and err.tags[1] then
		err.attr.code = tostring(CODES[err.tags[1].name] or 500);
	end
end

local function created_status_last(stanza)
	local x = stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local created;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then
			created = tag;
			return nil;
		end
		return tag;
	end);
	if created then x:add_direct_child(created); end
end

local function plain_payloads(stanza)
	local event = stanza:get_child("event", "http://jabber.org/protocol/pubsub#event");
	local items = event and event:get_child("items");
	if not items then return; end
	for item in items:childtags("item") do
		for payload in item:childtags(nil, "http://jabber.org/protocol/pubsub") do
			payload.attr.xmlns = nil;
		end
	end
end

local function outgoing(stanza)
	if stanza.name == "iq" or stanza.name == "message" or stanza.name == "presence" then
		add_code(stanza);
		if stanza.name == "presence" then created_status_last(stanza); end
		if stanza.name == "message" then plain_payloads(stanza); end
	end
	return stanza;
end

local function filter_session(session)
	if session.type == "c2s" or session.type == "c2s_unauthed" then
		filters.add_filter(session, "stanzas/out", outgoing, 1000);
	end
end

function module.load()
	filters.add_filter_hook(filter_session);
end

function module.unload()
	filters.remove_filter_hook(filter_session);
end
