-- Ways of the BroadWorks server that the client (smack 3.x) relies on, added to the XMPP test server on the
-- stanzas it delivers to its users:
--  * legacy error codes (XEP-0086): the client recognises errors such as "item-not-found(404)" by them;
--  * in a MUC self-presence the status 201 (room created) comes last: smack 3.x keeps one status only.
local CODES = { ["bad-request"] = 400, ["conflict"] = 409, ["feature-not-implemented"] = 501, ["forbidden"] = 403,
	["gone"] = 302, ["internal-server-error"] = 500, ["item-not-found"] = 404, ["jid-malformed"] = 400,
	["not-acceptable"] = 406, ["not-allowed"] = 405, ["not-authorized"] = 401, ["payment-required"] = 402,
	["recipient-unavailable"] = 404, ["redirect"] = 302, ["registration-required"] = 407,
	["remote-server-not-found"] = 404, ["remote-server-timeout"] = 504, ["resource-constraint"] = 500,
	["service-unavailable"] = 503, ["subscription-required"] = 407, ["unexpected-request"] = 400 };

local function add_code(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "error" then return; end
	local err = stanza:get_child("error");
	if err and not err.attr.code and err.tags[1] then
		err.attr.code = tostring(CODES[err.tags[1].name] or 500);
	end
end

local function created_status_last(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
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

for _, kind in ipairs({ "iq", "message", "presence" }) do
	module:hook(kind .. "/full", add_code, 1000);
	module:hook(kind .. "/bare", add_code, 1000);
end
module:hook("presence/full", created_status_last, 1000);
