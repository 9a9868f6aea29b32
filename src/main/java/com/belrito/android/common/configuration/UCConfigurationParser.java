/*
 * Builds a UCConfiguration from a configuration XML string by walking the DOM with static helpers.
 * loadConfigFromString parses the document and requires config, name and protocols elements. It
 * creates the configuration from protocols, then fills it further from services and then settings.
 * Each section parser finds elements with getElementsByTagName, which matches descendants at any
 * depth in document order, and mostly uses the first match. Attribute reads go through shared
 * boolean and string helpers that fall back to a caller-given default. Besides the returned
 * object, parsing also writes the help URL to UCSharedPreference and the default outgoing call
 * option to the CallSettings singleton.
 */
package com.belrito.android.common.configuration;

import android.text.TextUtils;

import com.belrito.android.common.utils.XMLUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.belrito.common.application.ClientCommonApplication;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides configuration parse routines and methods to retrieve configuration elements
 * processed from XML configuration file.
 *
 */
public class UCConfigurationParser {
    /**
     * Registration and proxy port used unless the XML supplies another. It is also the fallback
     * when preferred-port text is not a number. 5060 is the standard SIP port.
     */
    private static final int DEFAULT_SIP_PORT = 5060;
    /**
     * Fallback for the GPS location update interval: 2 * 60 * 1000 = 120000. It applies when the
     * gps-location-update text is empty or cannot be parsed as a long.
     */
    private static final long DEFAULT_GPS_TIME = 2 * 60 * 1000;
    /**
     * Log tag for the verbose and error messages written while parsing the SIP section.
     */
    private static final String TAG = Log.getTagClient(UCConfigurationParser.class);

    /**
     * Constructor
     */
    public UCConfigurationParser() {
    }

    /**
     * Loads configuration from an XML string.
     *
     * @param xmlValue - XML document string to be loaded and initialized.
     * @return new loaded configuration or null.
     * @throws IOException
     */
    public static UCConfiguration loadConfigFromString(String xmlValue) throws IOException {

        UCConfiguration config = null;
        // The false flag asks createDocument not to validate. Any exception it raises ends the
        // load before a configuration object exists.
        Document doc = XMLUtils.createDocument(xmlValue, false /* do not need to validate */);

        // A config element must exist somewhere in the document. Without one, the method returns
        // null without reading anything else.
        NodeList configNodes = doc.getElementsByTagName("config");
        if (configNodes != null && configNodes.getLength() != 0) {
            // The name lookup runs over the whole document, so the first name element in document
            // order wins, wherever it is nested. A document with config but no name element also
            // yields null.
            configNodes = doc.getElementsByTagName("name");
            if (configNodes != null && configNodes.getLength() != 0) {
                String name = configNodes.item(0).getTextContent();

                config = null;

                // The configuration object is created only from protocols. If that element is
                // missing, or its first match is not an Element, config stays null and services
                // and settings are never read.
                configNodes = doc.getElementsByTagName("protocols");
                if (configNodes != null && configNodes.getLength() > 0) {
                    Node configNode = configNodes.item(0);

                    if (configNode instanceof Element) {
                        // parseProtocolsConfigElement returns a new object every time, so config
                        // is non-null after this call and the name can be applied.
                        config = UCConfigurationParser.parseProtocolsConfigElement((Element) configNode);

                        if (config != null) {
                            config.setName(name);
                        }
                    }
                }

                // This null check stops a document without protocols from reaching the section
                // parsers, which write into config without checking it.
                if (config != null) {
                    configNodes = doc.getElementsByTagName("services");
                    if (configNodes != null && configNodes.getLength() > 0) {
                        Node configNode = configNodes.item(0);

                        if (configNode instanceof Element) {
                            UCConfigurationParser.parseServicesConfigElement((Element) configNode, config);
                        }
                    }
                }
                // Settings are applied after services. When services or settings is absent, the
                // fields that section would set keep the values UCConfiguration starts with.
                if (config != null) {
                    configNodes = doc.getElementsByTagName("settings");
                    if (configNodes != null && configNodes.getLength() > 0) {
                        Node configNode = configNodes.item(0);
                        if (configNode instanceof Element) {
                            UCConfigurationParser.parseSettingsConfigElement((Element) configNode, config);
                        }
                    }
                }
            }
        }
        // Null when config, name or protocols is absent; otherwise the object built from protocols
        // and then updated by services and settings.
        return config;
    }


    /**
     * Parses <settings> element from the configuration XML file.
     *
     * @param rootElement - <settings> element of the configuration file.
     * @param config - UCConfiguration object to be initialized.
     */
    private static void parseSettingsConfigElement(Element rootElement, UCConfiguration config) {
        // welcome dialog on startup
        boolean isEnabled = UCConfigurationParser.parseTagBooleanAttribute(rootElement,
                "show-welcome-dialog", "enabled", false);
        // The setter runs even when show-welcome-dialog or its enabled attribute is absent,
        // writing the default false.
        config.setWelcomeDialogEnabled(isEnabled);

        // external link
        String attValue =
                UCConfigurationParser.parseTagStringAttribute(rootElement, "external-link", "url", "");
        // A missing external-link element, or an empty url attribute, stores the empty string
        // rather than null.
        config.setExternalLink(attValue);

        // confirmation dialog on login
        NodeList nodes = rootElement.getElementsByTagName("login-informational-dialog");
        if (nodes != null && nodes.getLength() != 0) {
            Node confirmationNode = nodes.item(0);
            // Both dialog flags are written only when the element has at least one attribute. An
            // element with no attributes leaves both fields unchanged instead of writing false.
            if (confirmationNode != null && confirmationNode.getAttributes() != null
                    && confirmationNode.getAttributes().getLength() > 0) {
                boolean value = UCConfigurationParser.parseNodeBooleanAttribute(confirmationNode,
                        "enabled", false);
                config.setConfirmationDialogEnabled(value);

                // recurring is read independently of enabled. For example, enabled="false"
                // recurring="true" stores false and true as given.
                value = UCConfigurationParser.parseNodeBooleanAttribute(confirmationNode,
                        "recurring", false);
                config.setConfirmationDialogRecurring(value);
            }
        }

        // retrieve tabs
        nodes = rootElement.getElementsByTagName("tabs");
        if (nodes != null && nodes.getLength() != 0) {
            Node item = nodes.item(0);
            if (item != null) {
                // A missing or empty selected-tab attribute leaves the login tab at its current
                // value.
                String value = UCConfigurationParser.parseNodeStringAttribute(item, "selected-tab", null);
                if (!TextUtils.isEmpty(value)) {
                    config.setTabSelectedOnLogin(value);
                }

                boolean reordered = UCConfigurationParser.parseNodeBooleanAttribute(item,
                        "reordering-enabled", false);
                // The custom order is read only when reordering-enabled parses as true. Any other
                // value skips all five tab lookups, including the contacts default-subtab below.
                if (reordered) {
                    ArrayList<OrderedTab> tabsList = new ArrayList<OrderedTab>();
                    // contacts tab
                    nodes = ((Element) item).getElementsByTagName("contacts-tab");
                    if (nodes != null && nodes.getLength() != 0) {
                        OrderedTab tab = new OrderedTab("contacts");
                        Node tabNode = nodes.item(0);

                        UCConfigurationParser.extractTabOrderPosition(tab, tabNode);

                        // default-subtab is read only here. It has an effect only when reordering
                        // is enabled and a contacts-tab element exists.
                        value = UCConfigurationParser.parseNodeStringAttribute(tabNode, "default-subtab",
                                null);
                        if (!TextUtils.isEmpty(value)) {
                            config.setDefaultContactsSubTab(value);
                        }
                        tabsList.add(tab);
                    }

                    // call tab
                    nodes = ((Element) item).getElementsByTagName("call-tab");
                    if (nodes != null && nodes.getLength() != 0) {
                        OrderedTab tab = new OrderedTab("call");
                        Node tabNode = nodes.item(0);

                        UCConfigurationParser.extractTabOrderPosition(tab, tabNode);

                        tabsList.add(tab);
                    }

                    // im tab
                    nodes = ((Element) item).getElementsByTagName("im-tab");
                    if (nodes != null && nodes.getLength() != 0) {
                        OrderedTab tab = new OrderedTab("im");
                        Node tabNode = nodes.item(0);

                        UCConfigurationParser.extractTabOrderPosition(tab, tabNode);

                        tabsList.add(tab);
                    }

                    // history tab
                    nodes = ((Element) item).getElementsByTagName("history-tab");
                    if (nodes != null && nodes.getLength() != 0) {
                        OrderedTab tab = new OrderedTab("history");
                        Node tabNode = nodes.item(0);
                        UCConfigurationParser.extractTabOrderPosition(tab, tabNode);

                        tabsList.add(tab);
                    }

                    // rooms tab
                    nodes = ((Element) item).getElementsByTagName("myroom-tab");
                    if (nodes != null && nodes.getLength() != 0) {
                        // The myroom-tab element is recorded under the label rooms, not under its
                        // tag name.
                        OrderedTab tab = new OrderedTab("rooms");
                        Node tabNode = nodes.item(0);

                        UCConfigurationParser.extractTabOrderPosition(tab, tabNode);

                        tabsList.add(tab);
                    }

                    // The order is stored only when all five tab elements were found. If one is
                    // missing, for example im-tab, size is 4 and the list is dropped, so the
                    // configuration keeps its current tab order. Sorting uses OrderedTab's own
                    // comparison.
                    if (tabsList.size() == 5) {
                        Collections.sort(tabsList);
                        config.setOrderedTabsList(tabsList);
                    }
                }
            }
        }
    }

    /**
     * Extracts tab order position from particular XML tab element.
     *
     * @param tab - OrderedTab object to be initialized.
     * @param item - XML document node from which order position will be extracted.
     */
    private static void extractTabOrderPosition(OrderedTab tab, Node item) {
        // A missing or empty position attribute leaves the tab's position as OrderedTab
        // initialised it. A parse failure, such as "2a" or a value beyond int range, is swallowed
        // and has the same effect.
        String value = UCConfigurationParser.parseNodeStringAttribute(item, "position", null);
        if (!TextUtils.isEmpty(value)) {
            try {
                tab.setPosition(Integer.parseInt(value));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses <protocols> element from the configuration XML file.
     *
     * @param rootElement - <protocols> element of the configuration file.
     */
    private static UCConfiguration parseProtocolsConfigElement(Element rootElement) {
        // Always returns a new, non-null object. That lets loadConfigFromString treat null as
        // meaning no protocols element was found.
        UCConfiguration config = new UCConfiguration();

        parseProtocolElements(rootElement, config);

        return config;
    }

    /**
     * Parses <services> element from the configuration XML file.
     *
     * @param rootElement - <services> element of the configuration file.
     * @param config - UCConfiguration object to be initialized.
     */
    private static void parseServicesConfigElement(Element rootElement, UCConfiguration config) {
        // call-history values are applied only when the element has at least one attribute.
        // Without attributes, the setters for all three flags are skipped rather than receiving
        // their defaults.
        NodeList nodes = rootElement.getElementsByTagName("call-history");
        if (nodes != null && nodes.getLength() != 0) {
            Node node = nodes.item(0);
            if (node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                // Call logs default to enabled and enhanced logs to disabled. A present attribute
                // with any text other than true, such as yes, gives false.
                boolean isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                config.setCallLogsEnabled(isEnabled);

                isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enhanced", false);
                config.setEnhancedCallLogsEnabled(isEnabled);

                // add-to-buddies is looked up among the descendants of call-history, not of
                // services.
                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node,
                        "add-to-buddies", "enabled", false);
                config.setAddCallogToBuddiesEnabled(isEnabled);
            }
        }

        // call center
        nodes = rootElement.getElementsByTagName("call-center-agent");
        // The setter runs whenever a call-center-agent element exists, writing false when enabled
        // is absent. Without the element, the field is not touched.
        if (nodes != null && nodes.getLength() > 0) {
            boolean isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(nodes.item(0), "enabled",
                    false);
            config.setCallCenterEnabled(isEnabled);
        }

        // chat
        nodes = rootElement.getElementsByTagName("chat");
        if (nodes != null && nodes.getLength() != 0) {
            Node node = nodes.item(0);
            // enabled (default true) and type are read only when chat has attributes. type is
            // stored only when non-empty, so an absent type keeps the current chat type.
            if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                boolean isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                config.setChatEnabled(isEnabled);

                String value = UCConfigurationParser.parseNodeStringAttribute(node, "type", null);
                if (!TextUtils.isEmpty(value)) {
                    config.setChatType(value);
                }
            }
            if (node != null) {
                // is-composing is searched across the whole services element, not just inside
                // chat, and only when a chat element exists. The enabled attribute of its chat
                // descendant drives typing notifications and defaults to false.
                nodes = rootElement.getElementsByTagName("is-composing");
                if (nodes != null && nodes.getLength() != 0) {
                    node = nodes.item(0);

                    boolean isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "chat",
                            "enabled", false);
                    config.setChatTypingNotificationsEnabled(isEnabled);
                }
            }
        }

        // presence
        nodes = rootElement.getElementsByTagName("presence");
        if (nodes != null && nodes.getLength() != 0) {
            Node node = nodes.item(0);

            // Both presence flags are written whenever a presence element exists. Each defaults to
            // false when its child tag or attribute is missing.
            boolean isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "presence-rules",
                    "enabled", false);
            config.setAreCustomPresenceRulesEnabled(isEnabled);

            isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node,
                    "server-presence-aggregation", "enabled", false);
            config.setPresenceAggregationEnabled(isEnabled);
        }

        // rooms
        nodes = rootElement.getElementsByTagName("rooms");
        if (nodes != null && nodes.getLength() != 0) {
            Node roomsNode = nodes.item(0);

            // rooms enabled defaults to true, so a bare rooms element with no attributes turns
            // rooms on.
            boolean value = UCConfigurationParser.parseNodeBooleanAttribute(roomsNode, "enabled", true);
            config.setRoomsEnabled(value);

            nodes = ((Element) roomsNode).getElementsByTagName("default-room-history-size");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    String eventValue = node.getTextContent();
                    if (!TextUtils.isEmpty(eventValue)) {
                        // The history size text goes to Integer.parseInt untrimmed. Surrounding
                        // whitespace or non-digit text throws NumberFormatException, which ends
                        // the whole load.
                        config.setRoomHistorySize(Integer.parseInt(eventValue));
                    }
                }
            }

            nodes = ((Element) roomsNode).getElementsByTagName("myroom");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);

                value = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                config.setMyRoomEnabled(value);

                // guest-client-support
                nodes = ((Element) node).getElementsByTagName("guest-client-support");
                if (nodes != null && nodes.getLength() > 0) {
                    node = nodes.item(0);

                    value = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", false);
                    config.setGuestClientSupportEnabled(value);

                    nodes = ((Element) node).getElementsByTagName("guest-client-domain");
                    if (nodes != null && nodes.getLength() > 0) {
                        String domain = nodes.item(0).getTextContent();
                        if (!TextUtils.isEmpty(domain)) {
                            config.setGuestClientDomain(domain);
                        }
                    }

                    // The flag is read back from config after being stored, so guest-client-url is
                    // ignored unless guest support is enabled. The guest domain above is stored
                    // either way when it is non-empty.
                    boolean isGuestClientSupportEnabled = config.isGuestClientSupportEnabled();
                    if (isGuestClientSupportEnabled) {
                        nodes = ((Element) node).getElementsByTagName("guest-client-url");
                        if (nodes != null && nodes.getLength() > 0) {
                            String uri = nodes.item(0).getTextContent();
                            if (!TextUtils.isEmpty(uri)) {
                                config.setGuestClientUri(uri);
                            }
                        }
                    }
                }
            }

            nodes = ((Element) roomsNode).getElementsByTagName("projectrooms");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);

                value = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", false);
                config.setProjectRoomsEnabled(value);

                // The create flag defaults to true and is read independently of enabled. A
                // projectrooms element with no attributes therefore stores enabled false and
                // create true.
                value = UCConfigurationParser.parseNodeBooleanAttribute(node, "create", true);
                config.setCreateProjectRooms(value);
            }

            nodes = ((Element) roomsNode).getElementsByTagName("conference-bridge");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                // conference-bridge values are read only when the element has attributes.
                // autodetect is always written then, defaulting to false. Each string setter runs
                // only for a non-empty attribute, so missing ones keep their current values.
                if (node != null && node.getAttributes() != null
                        && node.getAttributes().getLength() > 0) {
                    value = UCConfigurationParser.parseNodeBooleanAttribute(node, "autodetect", false);
                    config.setAutodetectMyRoomConference(value);

                    String media = UCConfigurationParser.parseNodeStringAttribute(node, "media", null);
                    if (!TextUtils.isEmpty(media)) {
                        config.setMyRoomMediaType(media);
                    }

                    String type = UCConfigurationParser.parseNodeStringAttribute(node, "type", null);
                    if (!TextUtils.isEmpty(type)) {
                        config.setMyRoomType(type);
                    }

                    String title = UCConfigurationParser.parseNodeStringAttribute(node, "title", null);
                    if (!TextUtils.isEmpty(title)) {
                        config.setMyRoomConferenceTitle(title);
                    }

                    String bridge = UCConfigurationParser.parseNodeStringAttribute(node,
                            "default-bridge", null);
                    if (!TextUtils.isEmpty(bridge)) {
                        config.setMyRoomDefaultBridge(bridge);
                    }
                }
            }
        }

        // calls section
        nodes = rootElement.getElementsByTagName("calls");
        // Everything from here to the end of the method runs only when a calls element exists.
        // That includes contacts, supplementary services, test services, directory integration and
        // web collaboration. Several of these lookups search the whole services element rather
        // than calls.
        if (nodes != null && nodes.getLength() != 0) {

            Node callsNode = nodes.item(0);
            boolean isEnabled = UCConfigurationParser.parseTagBooleanAttribute(callsNode, "voip-mode",
                    "enabled", false);
            config.setVoipModeEnabled(isEnabled);

            // Defaults when tag or attribute is absent: cellular VoIP state always-on, reject mode
            // decline_false, and decline reason busy.
            String value = UCConfigurationParser.parseTagStringAttribute(callsNode,
                    "cellular-data-voip-calls", "state", "always-on");
            config.setVoipOverCellularState(value);

            String attValue =
                    UCConfigurationParser.parseTagStringAttribute(callsNode, "reject-with-xsi", "mode", "decline_false");
            config.setRejectWithXSIMode(attValue);

            String declineReason =
                    UCConfigurationParser.parseTagStringAttribute(callsNode, "reject-with-xsi",
                            "declineReason", "busy");
            // Only a declineReason other than busy changes the stored reject reason, to 2. Busy,
            // or an absent attribute, leaves the stored reason unchanged.
            if (!("busy".equals(declineReason))) {
                config.setRejectReason(2);
            }

            // extended call control
            nodes = ((Element) callsNode).getElementsByTagName("extended-call-control");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                // Both extended call control flags are read only when the element has attributes.
                // enabled defaults to true and call-control-window to false.
                if (node != null && node.getAttributes() != null
                        && node.getAttributes().getLength() > 0) {
                    boolean enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                    config.setExtendedCallControlEnabled(enabled);

                    enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "call-control-window",
                            false);
                    config.setExtendedCallControlWindowEnabled(enabled);
                }
            }

            // video
            nodes = ((Element) callsNode).getElementsByTagName("video");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // enabled is written only when video has attributes, but codecs are extracted
                    // either way.
                    if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                        boolean enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled",
                                true);
                        config.setVideoEnabled(enabled);
                    }

                    // extractCodecs returns null when there are no codec elements, which keeps the
                    // existing list. A non-null list replaces it, even an empty one left after
                    // every codec was filtered out.
                    ArrayList<String> videoCodecsArray = UCConfigurationParser.extractCodecs(config, node);
                    if (videoCodecsArray != null) {
                        config.setVideoCodecsArray(videoCodecsArray);
                    }
                }
            }

            // audio
            nodes = ((Element) callsNode).getElementsByTagName("audio");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                        boolean enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled",
                                true);
                        config.setAudioEnabled(enabled);
                    }

                    ArrayList<String> audioCodecsArray = UCConfigurationParser.extractCodecs(config, node);
                    if (audioCodecsArray != null) {
                        config.setAudioCodecsArray(audioCodecsArray);
                    }
                }
            }

            // call-pull is read under calls, but calls-circuit-switched is read under the whole
            // services element. Both default to true and are written every time.
            isEnabled = UCConfigurationParser.parseTagBooleanAttribute(callsNode, "call-pull", "enabled", true);
            config.setCallPullEnabled(isEnabled);

            isEnabled = UCConfigurationParser.parseTagBooleanAttribute(rootElement,
                    "calls-circuit-switched", "enabled", true);
            config.setCallsCircuitSwitchedEnabled(isEnabled);

            // deployment
            nodes = rootElement.getElementsByTagName("deployment");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // type defaults to ott. It is stored before the SCA check, so the check sees
                    // the new type. The device types are stored as raw text, or as null when their
                    // child tags are missing.
                    String deployment = UCConfigurationParser.parseNodeStringAttribute(node, "type", "ott");
                    config.setExtendedCallControlDeploymentType(deployment);

                    if (config.isExtendedCallcontrolDeploymentSCA()) {
                        attValue =
                                UCConfigurationParser.parseTagDefaultValue(node, "deviceTypeIncomingCalls");
                        config.setExtendedCallControlDeviceTypeIncomingCalls(attValue);

                        attValue =
                                UCConfigurationParser.parseTagDefaultValue(node, "deviceTypeOutgoingCalls");
                        config.setExtendedCallControlDeviceTypeOutgoingCalls(attValue);
                    }
                }
            }

            // emergency numbers
            ArrayList<String> emergencyNumbersArray = new ArrayList<String>();

            // Every emergency-number element under services is collected, in document order and
            // with duplicates kept. This happens before, and independently of, the
            // emergency-dialing block.
            NodeList configEmergencyNumberList = rootElement.getElementsByTagName("emergency-number");

            if (configEmergencyNumberList != null && configEmergencyNumberList.getLength() > 0) {
                for (int i = 0; i < configEmergencyNumberList.getLength(); i++) {
                    Node node = configEmergencyNumberList.item(i);
                    String eventValue = node.getTextContent();
                    if (!TextUtils.isEmpty(eventValue)) {
                        emergencyNumbersArray.add(eventValue);
                    }
                }
            }

            NodeList emergencyDialingNodes = rootElement.getElementsByTagName("emergency-dialing");
            if (emergencyDialingNodes != null && emergencyDialingNodes.getLength() > 0) {
                Node dialingNode = emergencyDialingNodes.item(0);

                // getChildNodes includes whitespace text nodes, so any emergency-dialing element
                // with content passes this check. Only an element with no children at all, such as
                // a self-closing tag, skips the whole block.
                NodeList list = dialingNode.getChildNodes();
                if (list != null && list.getLength() > 0) {
                    // update-emergency-location
                    boolean isUpdateEmergencyLocationEnabled = false;
                    nodes = rootElement.getElementsByTagName("update-emergency-location");
                    if (nodes != null && nodes.getLength() > 0) {
                        Node node = nodes.item(0);

                        // The flag is written only when update-emergency-location exists. Its
                        // value gates the detailed reads below and the non-phones branch further
                        // down.
                        boolean val = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", false);
                        isUpdateEmergencyLocationEnabled = val;
                        config.setUpdateEmergencyLocationEnabled(isUpdateEmergencyLocationEnabled);

                        if (isUpdateEmergencyLocationEnabled) {

                            NodeList list2 = ((Element) node).getElementsByTagName("url");
                            if (list2 != null && list2.getLength() > 0) {
                                Node node2 = list2.item(0);
                                // verification-timeout defaults to the string 900. A non-numeric
                                // attribute makes Integer.parseInt throw, which ends the whole
                                // load.
                                String val2 =
                                        UCConfigurationParser.parseNodeStringAttribute(node2, "verification-timeout", "900");
                                config.setUpdateEmergencyLocationVerificationTimeout(Integer
                                        .parseInt(val2));

                                boolean val3 =
                                        UCConfigurationParser.parseNodeBooleanAttribute(node2, "use-basic-auth", false);
                                config.setBasicAuthEnabled(val3);

                                // The URL is the url element's raw text content, stored with any
                                // surrounding whitespace.
                                String val4 = node2.getTextContent();
                                config.setUpdateEmergencyLocationURL(val4);
                            }

                            list2 = ((Element) node).getElementsByTagName("update-location-at-login");
                            if (list2 != null && list2.getLength() > 0) {
                                Node node2 = list2.item(0);

                                boolean val2 =
                                        UCConfigurationParser.parseNodeBooleanAttribute(node2, "enabled", false);
                                config.setEnableUpdateEmergencyLocationAtLogin(val2);
                                val2 =
                                        UCConfigurationParser.parseNodeBooleanAttribute(node2, "required", false);
                                config.setUpdateEmergencyLocationRequired(val2);

                                // recurring defaults to always. The enabled and required flags
                                // default to false.
                                String val4 = UCConfigurationParser.parseNodeStringAttribute(node2, "recurring", "always");
                                config.setUpdateEmergencyLocationRecurring(val4);
                            }
                            // update-location-at-will is looked up among descendants of
                            // update-emergency-location, and only when that element is enabled.
                            boolean isUpdateLocationAtWill =
                                    UCConfigurationParser.parseTagBooleanAttribute(node, "update-location-at-will",
                                            "enabled", false);
                            config.setUpdateLocationAtWill(isUpdateLocationAtWill);
                        }
                    }

                    // dial-sequence is searched across services. When it is missing, null is
                    // passed to the setter rather than being skipped.
                    String mode = UCConfigurationParser.parseTagStringAttribute(rootElement, "dial-sequence", "mode", null);
                    config.setEmergencyDialSequence(mode);

                    // The local flag starts false, so the non-phones settings are read both when
                    // location updating is disabled and when its element is absent.
                    if (!isUpdateEmergencyLocationEnabled) {
                        // handle non-phones
                        NodeList nonPhoneNodes = rootElement.getElementsByTagName("non-phones");
                        if (nonPhoneNodes != null && nonPhoneNodes.getLength() > 0) {
                            // As with emergency-dialing, any child node, including whitespace
                            // text, lets the warning and dialing-behavior lookups run. Both take
                            // the raw text of the first match anywhere under services.
                            list = nonPhoneNodes.item(0).getChildNodes();
                            if (list != null && list.getLength() > 0) {
                                // warning message
                                NodeList showWarningNodeList =
                                        rootElement.getElementsByTagName("show-warning-dialog");
                                if (showWarningNodeList != null && showWarningNodeList.getLength() > 0) {
                                    String eventValue = showWarningNodeList.item(0).getTextContent();
                                    if (!TextUtils.isEmpty(eventValue)) {
                                        config.setShowWarningDialogState(eventValue);
                                    }
                                }

                                NodeList behaviorNodeList =
                                        rootElement.getElementsByTagName("dialing-behavior");

                                if (behaviorNodeList != null && behaviorNodeList.getLength() > 0) {
                                    String eventValue = behaviorNodeList.item(0).getTextContent();
                                    if (!TextUtils.isEmpty(eventValue)) {
                                        config.setDialingBehavior(eventValue);
                                    }
                                }
                            }
                        }
                    }

                    // Only element children of the first numbers element count; the instanceof
                    // check skips text and comment nodes. Each non-empty text is appended after
                    // the emergency-number values, for example emergency-number 112 and then
                    // numbers holding 911 gives [112, 911].
                    NodeList numbersNodeList = rootElement.getElementsByTagName("numbers");

                    if (numbersNodeList != null && numbersNodeList.getLength() > 0) {
                        list = numbersNodeList.item(0).getChildNodes();
                        if (list != null && list.getLength() > 0) {
                            for (int i = 0; i < list.getLength(); i++) {
                                if (list.item(i) instanceof Element) {
                                    Node emergencianode = list.item(i);
                                    String emergencyText = emergencianode.getTextContent();
                                    if (!TextUtils.isEmpty(emergencyText)) {
                                        emergencyNumbersArray.add(emergencyText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty list is never stored, so the configuration keeps its current emergency
            // numbers when none are found.
            if (!emergencyNumbersArray.isEmpty()) {
                config.setEmergencyNumbersArray(emergencyNumbersArray);
            }

            // transfer-call
            nodes = ((Element) callsNode).getElementsByTagName("transfer-call");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // Transfer defaults to enabled and XSI transfer to disabled. The type is
                    // stored only when non-empty.
                    boolean enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                    config.setTransferEnabled(enabled);

                    enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "xsi-enabled", false);
                    config.setXsiTransferCallEnabled(enabled);

                    String type = UCConfigurationParser.parseNodeStringAttribute(node, "type", null);
                    if (!TextUtils.isEmpty(type)) {
                        config.setTransferType(type);
                    }
                }
            }

            /**
             * If true then the user's client can transfer the current call to a phone
             * in the user's list of available phones. If false then this feature is disabled.
             */
            isEnabled =
                    UCConfigurationParser.parseTagBooleanAttribute(callsNode, "transfer-to-circuit-switch",
                            "enabled", false);
            config.setTransferToCircuitSwitchEnabled(isEnabled);

            /**
             * If true then the call park feature can be invoked. If false then this
             * feature is disabled.
             */
            isEnabled = UCConfigurationParser.parseTagBooleanAttribute(callsNode, "call-park", "enabled", false);
            config.setCallParkEnabled(isEnabled);

            // security-classification, record, both push notification tags and mwi are searched
            // across the whole services element, not just calls. Of these, only mwi defaults to
            // true.
            isEnabled =
                    UCConfigurationParser.parseTagBooleanAttribute(rootElement, "security-classification",
                            "enabled", false);

            config.setSecurityClassificationEnabled(isEnabled);

            /**
             * If "enabled" attribute is true then indicates that this service is enabled.
             * If false then the UC-One client can't use the services.
             */
            isEnabled = UCConfigurationParser.parseTagBooleanAttribute(rootElement, "record",
                    "enabled", false);
            config.setCallRecordingEnabled(isEnabled);

            isEnabled =
                    UCConfigurationParser.parseTagBooleanAttribute(rootElement, "push-notifications-for-calls",
                            "enabled", false);
            config.setPNEnabled(isEnabled);

            isEnabled =
                    UCConfigurationParser.parseTagBooleanAttribute(rootElement, "push-notifications-for-chat",
                            "enabled", false);
            config.setPNforChatEnabled(isEnabled);

            isEnabled =
                    UCConfigurationParser.parseTagBooleanAttribute(rootElement, "mwi", "enabled", true);
            config.setMWIEnabled(isEnabled);

            // conference
            nodes = ((Element) callsNode).getElementsByTagName("conference");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                // The conference block needs at least one attribute on the element. xsi-enabled is
                // stored regardless of enabled. The service-uri text is stored only when enabled
                // is true, which is the default.
                if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                    boolean enabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);

                    boolean xsiEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "xsi-enabled", false);
                    config.setXsiConferenceCallEnabled(xsiEnabled);

                    if (enabled) {
                        nodes = ((Element) node).getElementsByTagName("service-uri");
                        if (nodes != null && nodes.getLength() > 0) {
                            Node serviceUriNode = nodes.item(0);
                            if (serviceUriNode != null) {
                                String serverUri = serviceUriNode.getTextContent();
                                // The URI is stored as raw text content, including any whitespace
                                // around it.
                                config.setConferenceServiceUri(serverUri);
                            }
                        }
                    }
                }
            }

            // Service Link settings
            nodes = rootElement.getElementsByTagName("service-settings");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                // help-url is written to UCSharedPreference instead of the returned configuration,
                // so it takes effect even if the caller discards the object. An empty value leaves
                // the stored URL as it was.
                nodes = ((Element) node).getElementsByTagName("help-url");
                if (nodes != null && nodes.getLength() > 0) {
                    Node helpUrlNote = nodes.item(0);

                    String helpUrl = helpUrlNote.getTextContent();
                    if (!TextUtils.isEmpty(helpUrl)) {
                        UCSharedPreference.setHelpUrl(helpUrl);
                    }
                }
            }

            // contacts section
            NodeList contactsNodes = rootElement.getElementsByTagName("contacts");
            if (contactsNodes != null && contactsNodes.getLength() != 0) {
                Node node = contactsNodes.item(0);
                // sync-from defaults to automatic, and the vCard timeout defaults to the string 0.
                attValue = UCConfigurationParser.parseTagStringAttribute(node, "contact-card", "sync-from",
                        "automatic");
                config.setContactCardSyncFrom(attValue);

                String vcardExpText = UCConfigurationParser.parseTagStringAttribute(node,
                        "vcard-expiration", "timeout", "0");

                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "hiragana-names",
                        "enabled", false);
                config.setHiraganaNamesEnabled(isEnabled);

                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "title", "enabled",
                        false);
                config.setContactTitleEnabled(isEnabled);

                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "department",
                        "enabled", false);
                config.setContactDepartmentEnabled(isEnabled);

                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "group_id", "enabled",
                        false);
                config.setGroupIdEnabled(isEnabled);

                // The timeout is read in minutes and stored in milliseconds: "30" becomes 30 * 60
                // * 1000 = 1800000, and "0" stays 0. Above 35791 minutes the int product overflows
                // and wraps to a negative number. Non-numeric text throws NumberFormatException.
                config.setvCardInterval(Integer.parseInt(vcardExpText) * 60 * 1000);

                // XSI Contacts
                nodes = rootElement.getElementsByTagName("xsi");
                if (nodes != null && nodes.getLength() != 0) {
                    Node xsiNode = nodes.item(0);
                    // The cache flag defaults to false and is written whenever an xsi element is
                    // found.
                    boolean isXsiracacheEnabled =
                            UCConfigurationParser.parseNodeBooleanAttribute(xsiNode, "enabled", false);
                    config.setXsiCacheEnabled(isXsiracacheEnabled);

                    nodes = rootElement.getElementsByTagName("search-sources");
                    if (nodes != null && nodes.getLength() != 0) {
                        Node sourcesNode = nodes.item(0);
                        // Of the four search sources, only enterprise defaults to true. The rest
                        // stay off unless enabled explicitly.
                        isEnabled =
                                UCConfigurationParser.parseTagBooleanAttribute(sourcesNode, "enterprise", "enabled",
                                        true);
                        config.setEnterpriseSourceEnabled(isEnabled);

                        isEnabled =
                                UCConfigurationParser.parseTagBooleanAttribute(sourcesNode, "enterprise-common",
                                        "enabled", false);
                        config.setEnterpriseCommonSourceEnabled(isEnabled);

                        isEnabled =
                                UCConfigurationParser.parseTagBooleanAttribute(sourcesNode, "personal", "enabled", false);
                        config.setPersonalSourceEnabled(isEnabled);

                        isEnabled =
                                UCConfigurationParser.parseTagBooleanAttribute(sourcesNode, "group-common",
                                        "enabled", false);
                        config.setGroupCommonSourceEnabled(isEnabled);
                    }

                    // defer-period and min-size are raw child text passed to Integer.parseInt. A
                    // missing or empty child skips the setter, and non-numeric or
                    // whitespace-padded text throws.
                    String searchDelayText =
                            UCConfigurationParser.parseTagDefaultValue(xsiNode, "defer-period");
                    if (!TextUtils.isEmpty(searchDelayText)) {
                        config.setXsiSearchDelay(Integer.parseInt(searchDelayText));
                    }

                    searchDelayText = UCConfigurationParser.parseTagDefaultValue(xsiNode, "min-size");
                    if (!TextUtils.isEmpty(searchDelayText)) {
                        config.setXsiMininalSearchStringLength(Integer.parseInt(searchDelayText));
                    }
                }

                // actual contacts sorting
                nodes = rootElement.getElementsByTagName("contacts-sort-order");
                if (nodes != null && nodes.getLength() != 0) {
                    node = nodes.item(0);
                    // Initialize respective fields
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "visible", false);
                    config.setShowSortOrder(isEnabled);
                    attValue = UCConfigurationParser.parseNodeStringAttribute(node, "default", "first");
                    config.setSortOrder(attValue);
                }

                nodes = rootElement.getElementsByTagName("contacts-display-name-order");
                if (nodes != null && nodes.getLength() != 0) {
                    node = nodes.item(0);
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "visible", false);
                    config.setShowDisplayOrder(isEnabled);
                    attValue = UCConfigurationParser.parseNodeStringAttribute(node, "default", "first");
                    config.setDisplayOrder(attValue);
                }

                nodes = rootElement.getElementsByTagName("contacts-short-names");
                if (nodes != null && nodes.getLength() != 0) {
                    node = nodes.item(0);
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "visible", false);
                    config.setShowShortNames(isEnabled);
                    attValue =
                            UCConfigurationParser.parseNodeStringAttribute(node, "default", "fullname");
                    config.setShortNames(attValue);
                }
            }

            // supplementary services
            nodes = rootElement.getElementsByTagName("supplementary-services");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // Only xsi elements below supplementary-services are considered here. Each of
                    // the three helpers looks for its own tag below that xsi element and does
                    // nothing when the tag is absent.
                    nodes = ((Element) node).getElementsByTagName("xsi");
                    if (nodes != null && nodes.getLength() > 0) {
                        node = nodes.item(0);

                        parseSupplementaryServicesBroadworksAnywhereTag(node, config);
                        parseSupplementaryServicesBroadworksMobilityTag(node, config);
                        parseSupplementaryServicesDefaultCallTypeTag(node, config);
                    }

                    // The flags below read the same xsi element again and write every setter. Most
                    // default to true, so a service is shown unless its child sets enabled to
                    // something other than true. prevent-phone-number-duplication, call-waiting
                    // and personal-assistant default to false.
                    if (nodes != null && nodes.getLength() > 0) {
                        node = nodes.item(0);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node,
                                "prevent-phone-number-duplication", "enabled", false);
                        config.setPreventDuplicationEnabled(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "remote-office", "enabled", true);
                        config.setRemoteOfficeShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "call-forwarding-always", "enabled", true);
                        config.setCallForwardingAlwaysShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "call-forwarding-busy", "enabled", true);
                        config.setCallForwardingBusyShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "call-forwarding-not-reachable", "enabled", true);
                        config.setCallForwardingNotReachableShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "call-forwarding-no-answer", "enabled", true);
                        config.setCallForwardingNoAnswerShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "calling-line-id-delivery-blocking", "enabled", true);
                        config.setCallingLineIdDeliveryBlockingShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "do-not-disturb", "enabled", true);
                        config.setDoNotDisturbShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "simultaneous-ring-personal", "enabled", true);
                        config.setSimultaneousRingPersonalShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "connected-line-identification-presentation", "enabled", true);
                        config.setConnectedLineIdentificationPresentationShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "connected-line-identification-restriction", "enabled", true);
                        config.setConnectedLineIdentificationRestrictionShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "call-waiting", "enabled", false);
                        config.setCallWaitingShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "personal-assistant", "enabled", false);
                        config.setPersonalAssistantShown(isEnabled);

                        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "my-telephone-number", "enabled", true);
                        config.setMyTelephoneNumberShown(isEnabled);
                    }
                }
            }

            // test-services
            nodes = rootElement.getElementsByTagName("test-services");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // Test calls and test numbers are read only when test-services parses enabled
                    // as true. Otherwise none of the test setters run.
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", false);
                    if (isEnabled) {
                        nodes = ((Element) node).getElementsByTagName("test-calls");
                        if (nodes != null && nodes.getLength() > 0) {
                            Node testCallsNode = nodes.item(0);
                            if (testCallsNode != null) {
                                isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(testCallsNode, "enabled", false);
                                config.setTestCallsEnabled(isEnabled);
                                isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(testCallsNode, "enable-add-remove-video", false);
                                config.setTestCallsAddRemoveVideoEnabled(isEnabled);
                            }
                        }
                        // Every test-number element under test-services is considered, not just
                        // the first. Each becomes a TestNumber only when both language and number
                        // are non-empty; others are skipped without notice.
                        nodes = ((Element) node).getElementsByTagName("test-number");
                        if (nodes != null && nodes.getLength() > 0) {
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Node testNumberNode = nodes.item(i);

                                String languageString = UCConfigurationParser.parseNodeStringAttribute(testNumberNode, "language", null);
                                String numberString = UCConfigurationParser.parseNodeStringAttribute(testNumberNode, "number", null);
                                if (!TextUtils.isEmpty(languageString) && !TextUtils.isEmpty(numberString)) {
                                    config.addTestNumber(new TestNumber(numberString, languageString));
                                }
                            }
                        }
                    }
                }
            }

            // directory-integration
            nodes = rootElement.getElementsByTagName("directory-integration");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    // Both directory flags default to true and are written whenever the element
                    // exists.
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                    config.setDirectoryIntegrationEnabled(isEnabled);

                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "search-enabled", true);
                    config.setDirectorySearchEnabled(isEnabled);
                }
            }

            // webcollab
            nodes = rootElement.getElementsByTagName("webcollab");
            if (nodes != null && nodes.getLength() > 0) {
                Node node = nodes.item(0);
                if (node != null) {
                    isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", false);
                    config.setScreenSharingEnabled(isEnabled);

                    // The address may be null when the uss-address attribute is missing or empty,
                    // and it is passed to the setter as it is.
                    String ussAddress = UCConfigurationParser.parseNodeStringAttribute(node, "uss-address", null);
                    config.setScreenSharingAddress(ussAddress);
                }
            }
        }
    }

    /**
     * Parses attribute from the Tag of configuration XML file.
     *
     * @param element - XML element whose child tag will be parsed.
     * @param childTagText - child tag from XML document.
     * @param attributeText - attribute to be parsed.
     * @param defaultState - returned if no proper values could be parsed.
     * @return parsed value.
     */
    private static boolean parseTagBooleanAttribute(Node element, String childTagText,
            String attributeText, boolean defaultState) {
        boolean result = defaultState;

        // element is cast to Element, so the caller must pass one. The first descendant with
        // childTagText in document order is used, at any depth. Without such a descendant the
        // default is returned, for example voip-mode absent under calls gives false.
        NodeList nodes = ((Element) element).getElementsByTagName(childTagText);
        if (nodes != null && nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item != null) {
                result = UCConfigurationParser.parseNodeBooleanAttribute(item, attributeText, defaultState);
            }
        }

        return result;
    }

    /**
     * Parses attribute from the XML element.
     *
     * @param node - XML Document element from which the attribute will be parsed.
     * @param attributeName - name of the attribute which should be parsed from document element.
     * @param defaultState - returned if no proper values could be parsed.
     * @return parsed value.
     */
    private static boolean parseNodeBooleanAttribute(Node node, String attributeName, boolean defaultState) {
        boolean result = defaultState;

        // The attribute map comes from getAttributes, which DOM defines only for element nodes, so
        // callers pass element nodes here.
        Node enabledAtt = node.getAttributes().getNamedItem(attributeName);
        if (enabledAtt != null) {
            String value = enabledAtt.getNodeValue();
            if (!TextUtils.isEmpty(value)) {
                // Boolean.parseBoolean gives true only for true in any letter case. A present,
                // non-empty value such as yes or 1 therefore yields false even when the default is
                // true. Only a missing or empty attribute falls back to the default.
                result = Boolean.parseBoolean(value);
            }
        }

        return result;
    }

    /**
     * Parses string attribute from the Tag of configuration XML file.
     *
     * @param element - XML element whose child tag will be parsed.
     * @param childTagText - child tag from XML document.
     * @param attributeText - attribute from which value will be parsed.
     * @param defaultState - returned if no proper values could be parsed.
     * @return parsed value.
     */
    private static String parseTagStringAttribute(Node element, String childTagText,
            String attributeText, String defaultState) {
        String result = defaultState;

        // Same lookup as the boolean variant: first descendant with the tag at any depth, or the
        // default when there is none.
        NodeList nodes = ((Element) element).getElementsByTagName(childTagText);
        if (nodes != null && nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item != null) {
                result = UCConfigurationParser.parseNodeStringAttribute(item, attributeText, defaultState);
            }
        }

        return result;
    }

    /**
     * Parses string attribute by given attribute name.
     *
     * @param node - XML document node from which the attribute will be extracted.
     * @param attName - attribute name.
     * @param defaultState - returned if no proper value could be parser.
     * @return parsed value.
     */
    private static String parseNodeStringAttribute(Node node, String attName, String defaultState) {
        String result = defaultState;

        Node attribute = node.getAttributes().getNamedItem(attName);
        if (attribute != null) {
            String value = attribute.getNodeValue();
            // An empty attribute counts as missing and returns the default. Any other value is
            // returned untrimmed.
            if (!TextUtils.isEmpty(value)) {
                result = value;
            }
        }

        return result;
    }

    /**
     * Returns text contain in the particular child tag of the XML document.
     *
     * @param element - root tag of the XML document.
     * @param childTagText - name of the child tag from which text will be returned.
     * @return text from the child tag.
     */
    private static String parseTagDefaultValue(Node element, String childTagText) {
        String result = null;

        // Returns the first matching descendant's text content untrimmed, which also includes the
        // text of nested elements, or null when no such tag exists.
        NodeList nodes = ((Element) element).getElementsByTagName(childTagText);
        if (nodes != null && nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item != null) {
                result = item.getTextContent();
            }
        }

        return result;
    }

    /**
     * Parses "broadworks-mobility" tag contained in configuration XML file.
     *
     * @param element - root tag of the configuration file.
     * @param config  - UCConfiguration object to be initialized from element data.
     */
    private static void parseSupplementaryServicesBroadworksMobilityTag(Node element, UCConfiguration config) {
        NodeList nodes = ((Element) element).getElementsByTagName("broadworks-mobility");
        if (nodes != null && nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item != null) {
                // broadworks-mobility
                boolean isEnabled =
                        UCConfigurationParser.parseNodeBooleanAttribute(item, "enabled", true);
                // The mobility element's own enabled defaults to true, as do its children except
                // persona-management. Children are searched only below this element, so same-named
                // tags elsewhere do not affect it.
                config.setBroadworksMobilityShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "call-control", "enabled", true);
                config.setBroadworksMobilityCallControlShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "diversion-inhibitor", "enabled", true);
                config.setBroadworksMobilityDiversionInhibitorShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "answer-confirmation", "enabled", true);
                config.setBroadworksMobilityAnswerConfirmationShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "group-paging-calls", "enabled", true);
                config.setBroadworksMobilityGroupPagingCallsShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "click-to-dial-calls", "enabled", true);
                config.setBroadworksMobilityClickToDialCallsShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "phones-to-ring", "enabled", true);
                config.setBroadworksMobilityPhonesToRingShown(isEnabled);

                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(item, "persona-management", "enabled", false);
                config.setBroadworksMobilityPersonaManagementShown(isEnabled);
            }
        }
    }

    /**
     * Parses "broadworks-anywhere" tag contained in configuration XML file.
     *
     * @param element - root tag of the configuration file.
     * @param config  - UCConfiguration object to be initialized from element data.
     */
    private static void parseSupplementaryServicesBroadworksAnywhereTag(Node element, UCConfiguration config) {
        NodeList nodes = ((Element) element).getElementsByTagName("broadworks-anywhere");
        if (nodes != null && nodes.getLength() > 0) {
            Node item = nodes.item(0);
            if (item != null) {
                // broadworks-anywhere
                boolean isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(item, "enabled", true);
                config.setBroadworksAnywhereShown(isEnabled);

                String value = UCConfigurationParser.parseNodeStringAttribute(item, "type", null);
                if (!TextUtils.isEmpty(value)) {
                    // A non-empty type stores true only for mandatory in any letter case; any
                    // other value stores false. A missing type leaves the flag unchanged.
                    config.setBroadworksAnywhereMandatory(value.equalsIgnoreCase("mandatory"));
                }

                // broadworks-anywhere: description
                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(item, "description", "enabled", true);
                config.setBroadworksAnywhereDescriptionShown(isEnabled);

                // broadworks-anywhere: call-control
                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(item, "call-control", "enabled", true);
                config.setBroadworksAnywhereCallControlShown(isEnabled);

                // The default comes from the child's text content, not an attribute.
                // Boolean.parseBoolean returns false for null and for padded text such as " true
                // ", so a missing call-control tag gives false while its shown flag stays true.
                isEnabled = Boolean.parseBoolean(UCConfigurationParser.parseTagDefaultValue(item,
                        "call-control"));
                config.setBroadworksAnywhereCallControlDefault(isEnabled);

                // broadworks-anywhere: diversion-inhibitor
                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(item, "diversion-inhibitor", "enabled", true);
                config.setBroadworksAnywhereDiversionInhibitorShown(isEnabled);

                isEnabled = Boolean.parseBoolean(UCConfigurationParser.parseTagDefaultValue(item,
                        "diversion-inhibitor"));
                config.setBroadworksAnywhereDiversionInhibitorDefault(isEnabled);

                // broadworks-anywhere: answer-confirmation
                isEnabled = UCConfigurationParser.parseTagBooleanAttribute(item,
                        "answer-confirmation", "enabled", true);
                config.setBroadworksAnywhereAnswerConfirmationShown(isEnabled);

                isEnabled =
                        Boolean.parseBoolean(UCConfigurationParser.parseTagDefaultValue(item,
                                "answer-confirmation"));
                config.setBroadworksAnywhereAnswerConfirmationDefault(isEnabled);
            }
        }
    }

    /**
     * Parses "default-call-type" tag contained in configuration XML file.
     *
     * @param element - root tag of the configuration file.
     * @param config  - UCConfiguration object to be initialized from element data.
     */
    private static void parseSupplementaryServicesDefaultCallTypeTag(Node element, UCConfiguration config) {
        NodeList nodes = ((Element) element).getElementsByTagName("default-call-type");
        if (nodes != null && nodes.getLength() > 0) {
            Node node = nodes.item(0);
            if (node != null) {
                // default-call-type
                boolean isEnabled =
                        UCConfigurationParser.parseNodeBooleanAttribute(node, "enabled", true);
                config.setDefaultCallTypeShown(isEnabled);

                String value = UCConfigurationParser.parseNodeStringAttribute(node, "type", null);
                if (!TextUtils.isEmpty(value)) {
                    // outgoing call option codes used by CallSettings
                    int type = 4;
                    // Matching ignores case, so SIP-CALL gives 3. An unrecognised non-empty type
                    // keeps 4, the same code as always-ask.
                    if (value.equalsIgnoreCase("mobile-call")) {
                        type = 2;
                    } else if (value.equalsIgnoreCase("call-back")) {
                        type = 1;
                    } else if (value.equalsIgnoreCase("sip-call")) {
                        type = 3;
                    } else if (value.equalsIgnoreCase("call-through")) {
                        type = 0;
                    } else if (value.equalsIgnoreCase("always-ask")) {
                        type = 4;
                    }

                    // The code is stored in the CallSettings singleton rather than in config, so
                    // parsing changes the global default outgoing call option as a side effect.
                    CallSettings callSettings = CallSettings.getInstance();
                    callSettings.setOutgoingCallOptionDefault(type);
                }

                // default-call-type: mobile-call
                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(node, "mobile-call",
                                "enabled", true);
                // All five call-type options default to shown. Each is hidden only when its child
                // tag has an enabled value other than true.
                config.setMobileShown(isEnabled);

                // default-call-type: sip-call
                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(node, "sip-call",
                                "enabled", true);
                config.setVoipShown(isEnabled);

                // default-call-type: call-back
                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(node, "call-back",
                                "enabled", true);
                config.setCallBackShown(isEnabled);

                // default-call-type: call-through
                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(node, "call-through",
                                "enabled", true);
                config.setCallThroughShown(isEnabled);

                // default-call-type: always-ask
                isEnabled =
                        UCConfigurationParser.parseTagBooleanAttribute(node, "always-ask",
                                "enabled", true);
                config.setAlwaysAskShown(isEnabled);
            }
        }
    }

    /**
     * Parses tags contained in <protocols> tag of configuration XML file.
     *
     * @param rootElement - <protocols> tag which contains set of necessary child tags.
     * @param config      - UCConfiguration object to be initialized by data contained in this
     *                    root tag.
     */
    private static void parseProtocolElements(Element rootElement, UCConfiguration config) {
        // Each protocol is parsed only when its element exists below protocols, and each
        // sub-parser uses just the first match. SIP runs first, so the domain-derived realm and
        // registrar host are set before the other protocols are read.
        NodeList protocolsNodes = rootElement.getElementsByTagName("sip");
        if (protocolsNodes != null && protocolsNodes.getLength() > 0) {
            parseSIPElements(protocolsNodes, config);
        }

        protocolsNodes = rootElement.getElementsByTagName("xmpp");
        if (protocolsNodes != null && protocolsNodes.getLength() > 0) {
            parseXMPPElements(protocolsNodes, config);
        }

        protocolsNodes = rootElement.getElementsByTagName("xsi");
        if (protocolsNodes != null && protocolsNodes.getLength() > 0) {
            parseXsiElements(protocolsNodes, config);
        }

        protocolsNodes = rootElement.getElementsByTagName("voice-mail");
        if (protocolsNodes != null && protocolsNodes.getLength() > 0) {
            parseVoicemailElements(protocolsNodes, config);
        }

        protocolsNodes = rootElement.getElementsByTagName("ums-http");
        if (protocolsNodes != null && protocolsNodes.getLength() > 0) {
            Node node = protocolsNodes.item(0);
            if (node != null) {
                // An absent srv or domain child stores the empty string. SSL for the UMS HTTP host
                // defaults to on.
                String value = UCConfigurationParser.parseTagStringAttribute(node, "srv", "name", "");
                config.setUmsHttpSRVName(value);

                value = UCConfigurationParser.parseTagStringAttribute(node, "domain", "address", "");
                config.setUmsHttpDomainAddress(value);

                boolean isUseSSLEnabled = UCConfigurationParser.parseTagBooleanAttribute(node, "ssl",
                        "enabled", true);
                config.setUmsHttpHostUseSsl(isUseSSLEnabled);
            }
        }
    }

    /**
     * Parses <voice-mail/> tag contained in configuration XML file.
     *
     * @param protocolsNodes - set of XML document node.
     * @param config         - UCConfiguration object to be initialized from protocolsNodes
     *                       parameter.
     */
    private static void parseVoicemailElements(NodeList protocolsNodes, UCConfiguration config) {
        // The caller passes only a non-empty list, and its first node is cast to Element.
        Element xsiElement = (Element) protocolsNodes.item(0);
        NodeList nodeList = xsiElement.getElementsByTagName("center-number");

        if (nodeList != null && nodeList.getLength() > 0) {
            // The center number is stored as raw text, including any whitespace around it.
            String value = nodeList.item(0).getTextContent();
            config.setVoicemailCenterNumber(value);
        }
    }

    /**
     * Parses <xsi> tag contained in configuration XML file.
     *
     * @param protocolsNodes - set of XML document nodes.
     * @param config         - UCConfiguration object to be initialized from protocolsNodes
     *                       parameter.
     */
    private static void parseXsiElements(NodeList protocolsNodes, UCConfiguration config) {
        Element xsiElement = (Element) protocolsNodes.item(0);
        // Any root element below xsi counts here, including one nested inside paths if it comes
        // first in document order. Its raw text is stored as the old root.
        NodeList nodes = xsiElement.getElementsByTagName("root");

        if (nodes != null && nodes.getLength() > 0) {
            String value = nodes.item(0).getTextContent();
            config.setOldXsiRoot(value);
        }

        nodes = xsiElement.getElementsByTagName("paths");
        if (nodes != null && nodes.getLength() > 0) {
            // Each path is stored only when non-empty, so absent paths keep their current values.
            String value = UCConfigurationParser.parseTagDefaultValue(nodes.item(0), "root");
            if (!TextUtils.isEmpty(value)) {
                config.setXsiRoot(value);
            }

            value = UCConfigurationParser.parseTagDefaultValue(nodes.item(0), "actions");
            if (!TextUtils.isEmpty(value)) {
                config.setXsiActionsPath(value);
            }

            value = UCConfigurationParser.parseTagDefaultValue(nodes.item(0), "events");
            if (!TextUtils.isEmpty(value)) {
                config.setXsiEventsPath(value);
            }
        }

        nodes = xsiElement.getElementsByTagName("event-channel");
        if (nodes != null && nodes.getLength() > 0) {
            String eventValue = UCConfigurationParser.parseTagDefaultValue(nodes.item(0), "heartbeat");
            if (!TextUtils.isEmpty(eventValue)) {
                // The heartbeat text goes to Integer.parseInt untrimmed, so non-numeric or padded
                // text throws and ends the load.
                config.setXsiChannelHeartbeat(Integer.parseInt(eventValue));
            }
        }
    }

    /**
     * Parses <xmpp> tag contained in config.xml file.
     *
     * @param protocolsNodes - set of XML document nodes
     * @param config         - UCConfiguration object to be set with parsed protocolsNodes data.
     */
    private static void parseXMPPElements(NodeList protocolsNodes, UCConfiguration config) {
        Element xmppElement = (Element) protocolsNodes.item(0);

        // Username and password are stored as raw text only when their elements exist under
        // credentials; a missing one is not written.
        NodeList nodeList = xmppElement.getElementsByTagName("credentials");
        if (nodeList != null && nodeList.getLength() > 0) {
            Element cred = (Element) nodeList.item(0);

            nodeList = cred.getElementsByTagName("username");
            if (nodeList != null && nodeList.getLength() > 0) {
                String value = nodeList.item(0).getTextContent();
                config.setXMPPUserName(value);
            }

            nodeList = cred.getElementsByTagName("password");
            if (nodeList != null && nodeList.getLength() > 0) {
                String value = nodeList.item(0).getTextContent();
                config.setXMPPPassword(value);
            }
        }

        // The XMPP domain is raw text. srv-enabled defaults to true and use-for-ssl-verification
        // to false, and both are written only when a domain element exists.
        nodeList = xmppElement.getElementsByTagName("domain");
        if (nodeList != null && nodeList.getLength() > 0) {
            String value = nodeList.item(0).getTextContent();
            config.setXmppDomain(value);
            boolean isEnabled =
                    UCConfigurationParser.parseNodeBooleanAttribute(nodeList.item(0), "srv-enabled", true);
            config.setSrvAuthenticationEnabled(isEnabled);

            isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(nodeList.item(0),
                    "use-for-ssl-verification", false);
            config.setUseDomainForSSLValidation(isEnabled);
        }

        nodeList = xmppElement.getElementsByTagName("security-classification");
        if (nodeList != null && nodeList.getLength() > 0) {
            boolean isEnabled =
                    UCConfigurationParser.parseNodeBooleanAttribute(nodeList.item(0), "enabled", false);
            config.setSecurityLevelEnabled(isEnabled);

            // The security level is the element's text, stored even when enabled is false.
            String value = nodeList.item(0).getTextContent();
            config.setXmppSecurityLevel(value);
        }

        // Chat recording defaults to off and is written even when the tag is absent.
        boolean isEnabled = UCConfigurationParser.parseTagBooleanAttribute(xmppElement, "chat-recording", "enabled", false);
        config.setXmppChatRecordingEnabled(isEnabled);

        nodeList = xmppElement.getElementsByTagName("ssl");
        if (nodeList != null && nodeList.getLength() > 0) {
            // Both SSL flags are written only when an ssl element exists. SSL defaults to on and
            // self-signed certificates to off.
            isEnabled = UCConfigurationParser.parseNodeBooleanAttribute(nodeList.item(0), "enabled", true);
            config.setSSLAuthenticationEnabled(isEnabled);

            isEnabled =
                    UCConfigurationParser.parseNodeBooleanAttribute(nodeList.item(0),
                            "allow-self-signed-certificates", false);
            config.setSelfSignedCertificateEnabled(isEnabled);
        }

        // SASL defaults to on and auto-subscribe to off. Both are written whether or not their
        // tags exist.
        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(xmppElement, "sasl", "enabled", true);
        config.setSASLAuthenticationEnabled(isEnabled);

        isEnabled = UCConfigurationParser.parseTagBooleanAttribute(xmppElement, "auto-subscribe", "enabled", false);
        config.setAutoSubscribeEnabled(isEnabled);

        nodeList = xmppElement.getElementsByTagName("keep-alive-interval-sec");
        if (nodeList != null && nodeList.getLength() > 0) {
            String value = nodeList.item(0).getTextContent();
            if (!TextUtils.isEmpty(value)) {
                // The interval text goes to Integer.parseInt untrimmed, so non-numeric text throws
                // and ends the load.
                config.setKeepAliveInterval(Integer.parseInt(value));
            }
        }

        // The resource id is generated from the application instance, not from the XML. A null
        // result leaves the current resource unchanged.
        String resource = CommonFunction.generateXmppResourceId(ClientCommonApplication.getInstance());
        if (resource != null) {
            config.setResource(resource);
        }
    }

    /**
     * Parses <sip> tag contained in config.xml file.
     *
     * @param protocolsNodes - set of XML document nodes
     * @param config         - UCConfiguration object to be set with parsed protocolsNodes data.
     */
    private static void parseSIPElements(NodeList protocolsNodes, UCConfiguration config) {
        Element sipElement = (Element) protocolsNodes.item(0);

        NodeList nodeList = sipElement.getElementsByTagName("domain");
        if (nodeList != null && nodeList.getLength() > 0) {
            // The SIP domain is stored as raw text content.
            String value = nodeList.item(0).getTextContent();
            config.setDomain(value);
        }

        // realm
        String realm = config.getDomain();
        config.setRealm(realm);

        // register
        config.setRegisterPort(DEFAULT_SIP_PORT);

        // The registrar host falls back to the domain. A missing registrar element, or an empty
        // uri attribute, stores the domain value as the host.
        String uri = UCConfigurationParser.parseTagStringAttribute(sipElement, "registrar", "uri", config.getDomain());
        config.setRegisterHost(uri);

        nodeList = sipElement.getElementsByTagName("preferred-port");
        if (nodeList != null && nodeList.getLength() > 0) {
            String value = nodeList.item(0).getTextContent();

            // A preferred-port element always sets the local port. Unparseable text, such as
            // digits padded with whitespace, falls back to 5060. Without the element the local
            // port is not written.
            int port = DEFAULT_SIP_PORT;
            try {
                port = Integer.parseInt(value);
            } catch (Exception e) {
                // catch exception and skip
            }
            config.setLocalPort(port);
        }

        // Each credential is the text of the first matching child under the first credentials
        // element. When either element is missing, the setter receives null.
        String[] params = new String[] {"credentials", "username"};
        String value = UCConfigurationParser.getXMLDocPathValue(sipElement, params);
        config.setSipUserName(value);

        params = new String[] {"credentials", "password"};
        value = UCConfigurationParser.getXMLDocPathValue(sipElement, params);
        config.setSipPassword(value);

        params = new String[] {"credentials", "phone-number"};
        value = UCConfigurationParser.getXMLDocPathValue(sipElement, params);
        config.setPhoneNumber(value);

        // The proxy port is reset to 5060 first and then overridden by a non-empty port attribute.
        // Unlike preferred-port, a non-numeric port throws here, and a missing address stores
        // null.
        config.setProxyPort(DEFAULT_SIP_PORT);
        nodeList = sipElement.getElementsByTagName("proxy");
        if (nodeList != null && nodeList.getLength() > 0) {
            Node node2 = nodeList.item(0);

            String address = UCConfigurationParser.parseNodeStringAttribute(node2, "address", null);
            config.setProxyHost(address);

            String enable = UCConfigurationParser.parseNodeStringAttribute(node2, "port", null);
            if (!TextUtils.isEmpty(enable)) {
                int port = Integer.parseInt(enable);
                config.setProxyPort(port);
            }
        }

        NodeList paniNodeList = sipElement.getElementsByTagName("pani-header-location");
        if (paniNodeList != null && paniNodeList.getLength() > 0) {
            boolean isPANIEnabled =
                    UCConfigurationParser.parseNodeBooleanAttribute(paniNodeList.item(0), "enabled",
                            false);
            config.setPaniEnabled(isPANIEnabled);

            // GPS settings are read only when PANI is enabled. The enabled flag is written
            // whenever pani-header-location exists.
            if (isPANIEnabled) {
                Element paniElement = (Element) paniNodeList.item(0);
                nodeList = paniElement.getElementsByTagName("gps-location-update");

                if (nodeList != null && nodeList.getLength() > 0) {
                    String text = nodeList.item(0).getTextContent();

                    // Empty text keeps 120000. Unparseable text is logged and also keeps 120000.
                    // Without a gps-location-update element, no interval is written at all.
                    long gpsUpdateTime = DEFAULT_GPS_TIME;
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            gpsUpdateTime = Long.parseLong(text);
                        } catch (Exception ex) {
                            Log.e(TAG, "", ex);
                        }
                    }

                    config.setGpsLocationUpdateInterval(gpsUpdateTime);
                }
            }
        }

        NodeList proxyDiscoveryNodeList = sipElement.getElementsByTagName("proxy-discovery");
        if (proxyDiscoveryNodeList != null && proxyDiscoveryNodeList.getLength() > 0) {
            boolean isEnabled =
                    UCConfigurationParser.parseNodeBooleanAttribute(proxyDiscoveryNodeList.item(0),
                            "enabled", false);
            // record-name and domain-override are read only when discovery is enabled. The DNS
            // flag below is written either way.
            if (isEnabled) {
                Element proxyElement = (Element) proxyDiscoveryNodeList.item(0);

                nodeList = proxyElement.getElementsByTagName("record-name");
                if (nodeList != null && nodeList.getLength() > 0) {
                    String recordName = nodeList.item(0).getTextContent();
                    Log.v(TAG, "recordName:" + recordName);
                    config.setRecordName(recordName);
                }

                nodeList = proxyElement.getElementsByTagName("domain-override");
                if (nodeList != null && nodeList.getLength() > 0) {
                    String proxyDiscover = nodeList.item(0).getTextContent();
                    // domain-override is only logged and is not stored in the configuration.
                    Log.v(TAG, "domain-override" + proxyDiscover);
                }
            }

            config.setDnsEnabled(isEnabled);
        }

        // The user agent is generated from the application instance rather than read from the XML,
        // and it is written every time.
        String userAgent = CommonFunction.generateUserAgent(ClientCommonApplication.getInstance());
        config.setSipUserAgent(userAgent);

        // q-value is captured here but used only inside the feature-tags block. Without
        // feature-tags, it is discarded.
        String qValueText = null;
        nodeList = sipElement.getElementsByTagName("q-value");
        if (nodeList != null && nodeList.getLength() > 0) {
            qValueText = nodeList.item(0).getTextContent();
        }

        nodeList = sipElement.getElementsByTagName("feature-tags");
        if (nodeList != null && nodeList.getLength() > 0) {
            nodeList = nodeList.item(0).getChildNodes();
            if (nodeList != null && nodeList.getLength() > 0) {
                int len = nodeList.getLength();
                StringBuilder sbTags = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    Node tagNode = nodeList.item(i);
                    String name = tagNode.getNodeName();
                    String tag = tagNode.getTextContent();
                    // DOM names text, comment and CDATA nodes #text, #comment and #cdata-section.
                    // Skipping names that start with # leaves only element children.
                    if (name.length() > 0 && name.charAt(0) == '#') {
                        continue;
                    }
                    if (tag == null) {
                        continue;
                    }

                    // voice and imageshare are not joined with the other tags. Instead, the quoted
                    // value of their named parameter is extracted through getParamValue.
                    if (name.equals("voice")) {
                        String icsiRef = UCConfigurationParser.getParamValue(tag, "+g.3gpp.icsi-ref", "\"");
                        config.setIcsiRef(icsiRef);
                    } else if (name.equals("imageshare")) {
                        String iariRef = UCConfigurationParser.getParamValue(tag, "+g.3gpp.iari-ref", "\"");
                        config.setIariRef(iariRef);
                    } else {

                        // Other tags are joined with semicolons in document order, for example
                        // children holding +a and +b give "+a;+b".
                        if (sbTags.length() > 0) {
                            sbTags.append(';');
                        }
                        sbTags.append(tag);
                    }
                }

                if (qValueText != null) {
                    if (sbTags.length() > 0) {
                        sbTags.append(';');
                    }

                    // A bare q-value gets a q= prefix: with tags "+a;+b" and q-value 0.5 the
                    // result is "+a;+b;q=0.5", while "q=0.5" is appended unchanged.
                    if (!qValueText.startsWith("q=")) {
                        sbTags.append("q=");
                    }

                    sbTags.append(qValueText);
                }

                // Tags are stored only when something was collected. A block holding only voice
                // and imageshare, with no q-value, leaves the tags unset.
                if (sbTags.length() > 0) {
                    config.setTags(sbTags.toString());
                }
            }
        }

        // transports
        boolean isRcsTelUri =
                UCConfigurationParser.parseTagBooleanAttribute(sipElement, "use-alternative-idendities",
                        "enabled", false);
        // The alternative-identities flag defaults to false and is written every time.
        config.setRcsTelUri(isRcsTelUri);

        String connectType = UCConfigurationParser.parseTagStringAttribute(sipElement, "transports", "type", null);
        if (!TextUtils.isEmpty(connectType)) {
            // Only the exact lowercase strings udp and tcp are accepted. Any other transport type,
            // including UDP, leaves the connect type unchanged.
            if (connectType.equals("udp")) {
                config.setConnectType("udp");
            } else if (connectType.equals("tcp")) {
                config.setConnectType("tcp");
            }
        }
    }

    /**
     * Retrieves node from the XML path.
     *
     * @param rootElement - root element of the XML document on which the search will be
     *                    performed.
     * @param params      - set of elements forming the path to searched node.
     * @return node with type org.w3c.dom.Node.
     */
    private static Node getXMLDocPathNode(final Element rootElement, final String[] params) {
        Node node = null;
        Element element = rootElement;
        // Each name except the last selects the first matching descendant of the current element.
        // For {"credentials", "username"}, the walk moves to the first credentials element and
        // then looks for username inside it. A missing step returns null at once.
        if (params.length > 1) {
            for (int i = 0; i < params.length - 1; i++) {
                NodeList nodeList = element.getElementsByTagName(params[i]);
                if (nodeList != null && nodeList.getLength() > 0) {
                    element = (Element) nodeList.item(0);
                } else {
                    return node;
                }
            }
        }

        // params must hold at least one name. With a single name, the search runs directly on
        // rootElement.
        NodeList nodeList = element.getElementsByTagName(params[params.length - 1]);
        if (nodeList != null && nodeList.getLength() > 0) {
            node = nodeList.item(0);
        }

        return node;
    }

    /**
     * Returns text from the node specified by the given path in the XML document.
     *
     * @param rootElement - root element of the XML document from which the node text will be
     *                    extracted.
     * @param params      - path to the node where the text is located.
     * @return extracted text
     */
    private static String getXMLDocPathValue(Element rootElement, String[] params) {
        String result = null;
        // Null when any element on the path is missing; otherwise the untrimmed text content of
        // the final node.
        Node node = UCConfigurationParser.getXMLDocPathNode(rootElement, params);
        if (node != null) {
            result = node.getTextContent();
        }

        return result;
    }

    /**
     * Returns substring from the input string.
     *
     * @param text       - input string from which the result will be extracted.
     * @param paramName  - parameter name stored in text.
     * @param spliteChar - marker used to define start and end position of the substring.
     * @return substring from the input string or null.
     */
    private static String getParamValue(final String text, final String paramName, final String spliteChar) {
        if (text == null) {
            return null;
        }

        // The start offset comes from the name's length, not from where it was found, so the text
        // is expected to begin with the name. For +g.3gpp.icsi-ref="abc", the 16-character name
        // plus one for the equals sign plus one for the quote gives 18.
        int n = text.indexOf(paramName);
        int beginIndex = 0;
        if (n >= 0) {
            beginIndex = paramName.length() + 1;
            if (spliteChar != null) {
                beginIndex += spliteChar.length();
            }
        } else {
            // When the name is absent, only the leading split character is skipped, so "abc" in
            // quotes starts at index 1.
            if (spliteChar != null) {
                beginIndex += spliteChar.length();
            }
        }

        // A trailing split character is cut off. Continuing the example, a 22-character text
        // yields substring(18, 21) = abc; without a trailing quote, everything from the start
        // offset is kept.
        String result =
                text.endsWith(spliteChar) ? text.substring(beginIndex, (text.length() - spliteChar.length()))
                        : text.substring(beginIndex);
        return result;
    }

    /**
     * Extract codecs from video or audio tag of the configuration file.
     *
     * @param config - currently existing configuration.
     * @param node - video or audio node.
     * @return list of parsed codecs.
     */
    private static ArrayList<String> extractCodecs(UCConfiguration config, Node node) {
        // Returns null when the node has no children or no codec descendants, which tells the
        // caller to keep its current list. Codecs are read from the name attribute of every codec
        // descendant.
        if (node != null && node.hasChildNodes()) {
            NodeList codecsNodes = ((Element) node).getElementsByTagName("codec");
            if (codecsNodes != null && codecsNodes.getLength() != 0) {
                ArrayList<String> providedCodecsList = new ArrayList<String>();
                for (int i = 0; i < codecsNodes.getLength(); i++) {
                    Node emergencianode = codecsNodes.item(i);
                    String emergencyText =
                            UCConfigurationParser.parseNodeStringAttribute(emergencianode, "name", null);
                    // Names containing G72 or AMR anywhere are dropped, along with empty ones. For
                    // example, OPUS, G722 and AMR-WB give [OPUS].
                    if (!TextUtils.isEmpty(emergencyText) && !emergencyText.contains("G72") && !emergencyText.contains("AMR")) {
                        // Don't add G72 and AMR codecs
                        providedCodecsList.add(emergencyText);
                    }
                }
                return providedCodecsList;
            }
        }
        return null;
    }
}
