-- Legacy error codes (XEP-0086) on the errors the XMPP test server delivers to clients, as the BroadWorks
-- server sends them: the client (smack 3.x) recognises errors such as "item-not-found(404)" by their code.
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

for _, kind in ipairs({ "iq", "message", "presence" }) do
	module:hook("pre-" .. kind .. "/full", add_code, 1000);
	module:hook("pre-" .. kind .. "/bare", add_code, 1000);
end
