-- BroadWorks per-user nodes on the XMPP test server's pubsub service: a user owns the nodes named after him,
-- "<purpose>-<user>-<domain>" (contact-storage-update-, presence-status-text-, my-room-call-bridge-), so he
-- may create them and publish to them; others may subscribe as the node's access model allows.
local jid_split = require "util.jid".split;
local mod_pubsub = module:depends("pubsub");

local function owns(actor, node)
	local user, host = jid_split(actor);
	if not (user and host and node) then return false; end
	local suffix = "-" .. user .. "-" .. host;
	return node:sub(-#suffix) == suffix;
end

local config = mod_pubsub.get_service().config;
local get_affiliation = config.get_affiliation;
config.get_affiliation = function(actor, node, action)
	if type(actor) == "string" and owns(actor, node) then
		return "owner";
	end
	return get_affiliation(actor, node, action);
end
