/*
 * Builds and parses the IQ that carries the own list of custom presence rules. Going out,
 * getChildElementXML turns the rules list into rule elements with escaped attributes. Coming in,
 * the Provider fills the same list from the rule elements it meets; the XMPPConnector constructor
 * registers it under ELEMENT and NAMESPACE.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * BroadWorks custom presence rules of the own account (urn:xmpp:belrito:cpr):
 * {@code <query xmlns="urn:xmpp:belrito:cpr"><rule state="away" action="forwardtonumber" param="..."/></query>}.
 * A get asks for the rules, a set stores the rules it carries.
 */
public class CustomPresenceRulesIQ extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "urn:xmpp:belrito:cpr";

    /**
     * Never null: it starts empty and setRules swaps a null argument for a new empty list, so
     * serializing needs no null check. getRules hands out this list itself, not a copy.
     */
    private ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();

    public ArrayList<CustomPresenceRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<CustomPresenceRule> rules) {
        this.rules = rules == null ? new ArrayList<CustomPresenceRule>() : rules;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        for (CustomPresenceRule rule : rules) {
            xml.append("<rule state=\"").append(StringUtils.escapeForXML(rule.getPresenceState()))
                    .append("\" action=\"").append(StringUtils.escapeForXML(rule.getAction())).append('"');
            // param is optional. A null param leaves the attribute out, as in <rule state="away"
            // action="x"/>, and the parser gives null for a rule that lacks it.
            if (rule.getParam() != null) {
                xml.append(" param=\"").append(StringUtils.escapeForXML(rule.getParam())).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</" + ELEMENT + ">").toString();
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CustomPresenceRulesIQ iq = new CustomPresenceRulesIQ();
            int depth = parser.getDepth();
            // Stops only at the end tag at the starting depth, the closing query, so every rule
            // element inside is read however deep it sits. Other elements are passed over, and a
            // missing state or action attribute becomes null.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "rule".equals(parser.getName())) {
                    CustomPresenceRule rule = new CustomPresenceRule();
                    rule.setPresenceState(parser.getAttributeValue(null, "state"));
                    rule.setAction(parser.getAttributeValue(null, "action"));
                    rule.setParam(parser.getAttributeValue(null, "param"));
                    iq.rules.add(rule);
                }
            }
            return iq;
        }
    }
}
