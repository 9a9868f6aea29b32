-- BroadWorks custom presence rules (urn:xmpp:belrito:cpr) for the XMPP test server: the account's rules,
-- one per presence state, stored in the server's storage; a get returns them, a set changes them.
local st = require "util.stanza";
local NS = "urn:xmpp:belrito:cpr";
local STATES = { "available", "away", "dnd", "offline" };
local ACTIONS = { clear = true, forwardtonumber = true, forwardtovoice = true, silentalert = true };
local store = module:open_store("belrito_cpr");

module:add_feature(NS);

local function invalid(rule)
	local state_known = false;
	for _, s in ipairs(STATES) do if s == rule.attr.state then state_known = true; end end
	if not state_known then return "1"; end
	if not ACTIONS[rule.attr.action] then return "2"; end
	if rule.attr.action == "forwardtonumber" and (rule.attr.param or "") == "" then return "3"; end
end

-- the answer to a get, and to a set (the client waits for the rules as they now are)
local function answer(stanza, rules)
	local query = st.reply(stanza):tag("query", { xmlns = NS });
	for _, state in ipairs(STATES) do
		local rule = rules[state];
		if rule then query:tag("rule", { state = state, action = rule.action, param = rule.param }):up(); end
	end
	return query;
end

module:hook("iq/self/" .. NS .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local rules = store:get(origin.username) or {};
	if stanza.attr.type == "get" then
		origin.send(answer(stanza, rules));
		return true;
	elseif stanza.attr.type == "set" then
		for rule in stanza.tags[1]:childtags("rule") do
			local code = invalid(rule);
			if code then
				-- the query goes back with the error so that the client reads it as a rules answer
				origin.send(st.error_reply(stanza, "modify", "bad-request", "invalid presence rule")
					:text_tag("cprErrorCode", code, { xmlns = NS }):up()
					:tag("query", { xmlns = NS }));
				return true;
			end
		end
		for rule in stanza.tags[1]:childtags("rule") do
			if rule.attr.action == "clear" then
				rules[rule.attr.state] = nil;
			else
				rules[rule.attr.state] = { action = rule.attr.action, param = rule.attr.param };
			end
		end
		store:set(origin.username, rules);
		origin.send(answer(stanza, rules));
		return true;
	end
end);
