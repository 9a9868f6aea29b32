package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Implements the change listener so that a bridge read back from XMPP private storage can be
 * applied here.
 */
public class MyRoomDataManager implements MyRoomCallBridgeChangeListener {
    private MeetMeConferenceRoomData myRoomBridge;
    private UVSData ownUVSData;
    private ArrayList<MeetMeConferenceBridgeData> ownConfereceData;
    private ClientCommonApplication app;
    private RoomBridgeData myRoomData;
    
    public MyRoomDataManager() {
        app = ClientCommonApplication.getInstance();
        myRoomData = new RoomBridgeData();
    }

    /***
     * This method handles all cases for providing a room id for 
     * outgoing MSRP chats with our own contact.
     * If the myRoom feature is enabled, the default room id is set first
     * and the room data is then resolved depending on the
     * provisioned environment (UVS, XSI autodetection or XMPP private storage).
     */
    public void populateMyRoomData(String defaultMyRoomId, RoomBridgeData myRoomData) {
        if (!app.getUCConfiguration().isMyRoomEnabled()) {
            disableMyRoom(defaultMyRoomId, myRoomData);
        } else {
            // The field is replaced only when the feature is enabled. The disabled path uses the
            // argument without storing it.
            this.myRoomData = myRoomData;
            // my room is enabled: set default
            if (defaultMyRoomId != null) {
                // A null default leaves the chat manager's previous own room id in place.
                MockMSRPChatManager.getInstance().setOwnRoomId(defaultMyRoomId);
            }
            if (LicenseManager.getInstance().isUvsAudioLicensed()) {
                // optimized path: try to get UVS data using XSI
                try {
                    setMyRoomUvsData(myRoomData);
                } catch (XsiException e) {
                    handleXsiException(e, myRoomData);
                }
            } else {
                // no UVS license
                if (app.getUCConfiguration().shouldAutodetectMyRoomConference()) {
                    // autodetection is preferred: try to get the bridge data using XSI
                    try {
                        setMyRoomData(myRoomData);
                    } catch (XsiException e) {
                        handleXsiException(e, myRoomData);
                    }
                    // mark the stored call bridge as autoprovisioned
                    MyRoomCallBridge autoProvisionedBridge = new MyRoomCallBridge();
                    autoProvisionedBridge.setAutoprovisioned(true);
                    app.getXmppManager().setCallBridgePrivateStorageData(autoProvisionedBridge);
                } else {
                    // try to get the bridge stored in XMPP private storage
                    MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
                    myRoomBridge = null;
                    app.getXmppManager().getCallBridgePrivateStorageData(this);
                }
            }
        }
    }

    /**
     * Null until a room is resolved through XSI, updated, or read from private storage.
     */
    public MeetMeConferenceRoomData getMyRoomBridgeData() {
        return myRoomBridge;
    }
    
    /***
     * Call Bridge data has been updated.
     * Update all infrastructure that relies on this information.   
     */
    public void updateMyRoomBridgeData(final String cbDial, final String cbConfId, final String cbModPin, final String cbAuthPin) {
        MyRoomCallBridge callBridge = new MyRoomCallBridge();
        callBridge.setDial(cbDial);
        callBridge.setConfId(cbConfId);
        callBridge.setModeratorPin(cbModPin);
        callBridge.setSecurityPin(cbAuthPin);
        ClientCommonApplication.getInstance().getXmppManager().setCallBridgePrivateStorageData(callBridge);
        MeetMeConferenceBridgeData cbData = new MeetMeConferenceBridgeData(callBridge.getDial(),
                "", callBridge.getDial(), callBridge.getDial(), "", true);
        MeetMeConferenceRoomData actualBridge = new MeetMeConferenceRoomData(cbData, callBridge.getConfId(),
                "MyRoom", "", true, "", "");
        actualBridge.setModeratorPin(callBridge.getModeratorPin());
        actualBridge.setSecurityPin(callBridge.getSecurityPin());
        myRoomBridge = actualBridge;
        // Private storage and myRoomBridge are already updated at this point. Only the published
        // room data depends on the bridge being populated.
        if (callBridge.isPopulated()) {
            RoomBridgeData newMyRoomData = new RoomBridgeData();
            // Update to: security pin room id: conftype, dial, sec room id, security pin
            newMyRoomData.setConfType(ClientCommonApplication.getInstance().getUCConfiguration().getMyRoomType());
            newMyRoomData.setNumber(cbDial);
            newMyRoomData.setRoomId(cbConfId);
            newMyRoomData.setBridgeId(actualBridge.getBridge().getBridgeId());
            // An empty auth pin leaves the pin unset rather than set to an empty value.
            if (!TextUtils.isEmpty(cbAuthPin)) {
                newMyRoomData.setPin(cbAuthPin);
            }
            newMyRoomData.generateVCardNumber();
            ClientCommonApplication.getInstance().getXmppManager().updateOwnMyRoomNumber(myRoomData,newMyRoomData);

            // Set own room id
            newMyRoomData.setRoomId(cbModPin);
            newMyRoomData.generateVCardNumber();
            MockMSRPChatManager.getInstance().setMyRoomInfoData(newMyRoomData);
            MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
        } else {
            disableMyRoomConference(myRoomData);
        }
    }

    @Override
    public void onMyRoomCallBridgeChanged(MyRoomCallBridge callBridge) {
        if (callBridge.isPopulated()) {
            MeetMeConferenceBridgeData cbData = new MeetMeConferenceBridgeData(callBridge.getDial(),
                    "", callBridge.getDial(), callBridge.getDial(), "", true);
            MeetMeConferenceRoomData actualBridge = new MeetMeConferenceRoomData(cbData, callBridge.getConfId(),
                    "MyRoom", "", true, "", "");
            actualBridge.setModeratorPin(callBridge.getModeratorPin());
            actualBridge.setSecurityPin(callBridge.getSecurityPin());
            myRoomBridge = actualBridge;


            RoomBridgeData myRoomData = new RoomBridgeData();
            myRoomData.setConfType(ClientCommonApplication.getInstance().getUCConfiguration().getMyRoomType());
            myRoomData.setNumber(actualBridge.getBridge().getNumber());
            myRoomData.setBridgeId(actualBridge.getBridge().getBridgeId());
            if (!TextUtils.isEmpty(actualBridge.getSecurityPin())) {
                myRoomData.setPin(actualBridge.getSecurityPin());
            }
            myRoomData.setRoomId(actualBridge.getModeratorPin());
            myRoomData.generateVCardNumber();
            MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
            MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
        }
        // This runs whether or not the bridge is populated, so chat listeners are notified even
        // when storage holds no usable bridge. A populated bridge triggers it twice.
        MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
    }

    private void setMyRoomData(RoomBridgeData roomData) throws XsiException {
        // standard case: get room via XSI
        String defaultBridgeId = app.getUCConfiguration().getMyRoomDefaultBridge();
        String title = app.getUCConfiguration().getMyRoomConferenceTitle();
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

        // This local shadows the field, so the field changes only at the end, after a room was
        // found, created or activated. Any exception leaves the previous value.
        MeetMeConferenceRoomData myRoomBridge;
        if (TextUtils.isEmpty(defaultBridgeId)) {
            myRoomBridge = xsiRequestManager.getMeetMeConferenceRoomData(title);
        } else {
            myRoomBridge = xsiRequestManager.getMeetMeConferenceRoomData(title, defaultBridgeId);
        }
        if (myRoomBridge == null) {
            // no room found; create a new one
            if (TextUtils.isEmpty(defaultBridgeId)) {
                myRoomBridge = xsiRequestManager.setMeetMeConferenceRoomData(title);
            } else {
                myRoomBridge = xsiRequestManager.setMeetMeConferenceRoomData(title, defaultBridgeId);
            }
            if (myRoomBridge == null) {
                // A failed create is raised as a network problem, so handleXsiException keeps the
                // default room id rather than disabling the conference.
                throw new NetworkProblemException();
            }
        } else if (!myRoomBridge.isActive()) {
            // room exists but is not active: activate it
            xsiRequestManager.activateMeetMeConference(myRoomBridge);
        }

        this.myRoomBridge = myRoomBridge;
        RoomBridgeData newMyRoomData = new RoomBridgeData();
        // Update to: security pin room id: conftype, dial, sec room id, security pin
        newMyRoomData.setConfType(ClientCommonApplication.getInstance().getUCConfiguration().getMyRoomType());
        newMyRoomData.setNumber(myRoomBridge.getBridge().getNumber());
        newMyRoomData.setRoomId(myRoomBridge.getConferenceId());
        newMyRoomData.setBridgeId(myRoomBridge.getBridge().getBridgeId());
        if (!TextUtils.isEmpty(myRoomBridge.getSecurityPin())) {
            newMyRoomData.setPin(myRoomBridge.getSecurityPin());
        }
        newMyRoomData.generateVCardNumber();
        ClientCommonApplication.getInstance().getXmppManager().updateOwnMyRoomNumber(roomData,newMyRoomData);

        // Set own room id
        newMyRoomData.setRoomId(myRoomBridge.getModeratorPin());
        newMyRoomData.generateVCardNumber();
        MockMSRPChatManager.getInstance().setMyRoomInfoData(newMyRoomData);
        MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
    }

    private void setMyRoomUvsData(RoomBridgeData roomData) throws XsiException {
        // optimized path: get bridge data via UVS
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
        UVSData uvsData = xsiRequestManager.getUVSDataRequest();
        if (uvsData != null) {
            RoomBridgeData newRoomData = new RoomBridgeData();
            newRoomData.setBridgeId(uvsData.getBridgeId());
            newRoomData.setConfType(ClientCommonApplication.getInstance().getUCConfiguration().getMyRoomType());
            // The bridge address is preferred, and the extension is used only when the address is
            // empty.
            if (TextUtils.isEmpty(uvsData.getBridgeAddress())) {
                newRoomData.setNumber(uvsData.getBridgeExtension());
            } else {
                newRoomData.setNumber(uvsData.getBridgeAddress());
            }

            // Only the first room of type "MyRoom" is used. If there is none, nothing is published
            // and no exception is thrown, so the chat manager keeps whatever it had.
            for (UVSRoom uvsRoom : uvsData.getUserRooms()) {
                if ("MyRoom".equals(uvsRoom.getRoomType())) {
                    newRoomData.setRoomId(uvsRoom.getRoomId());
                    newRoomData.generateVCardNumber();
                    ClientCommonApplication.getInstance().getXmppManager().updateOwnMyRoomNumber(roomData, newRoomData);

                    // This is your own room
                    MockMSRPChatManager.getInstance().setMyRoomInfoData(newRoomData);
                    MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
                    break;
                }
            }
        } else {
            throw new NetworkProblemException();
        }
    }

    private void handleXsiException(XsiException e, RoomBridgeData myRoomData) {
        // Only a missing active bridge clears the conference data. Any other XSI failure hands the
        // chat manager the room data that was passed in, unchanged.
        if (e instanceof NoActiveMeetMeBridgeException) {
            disableMyRoomConference(myRoomData);
        } else {
            // network problem or other reason to consider the XSI requests invalid: stay with default room id
            MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
        }
    }

    /***
     * The myRoom feature is not enabled.
     * This method clears the own room id and the own room conference data.
     */
    private void disableMyRoom(String defaultMyRoomId, RoomBridgeData myRoomData) {
        // The own room id is replaced by an empty string, so peers no longer see the default id.
        ClientCommonApplication.getInstance().getXmppManager().updateOwnMyRoomId(defaultMyRoomId, "");
        MockMSRPChatManager.getInstance().setOwnRoomId("");
        disableMyRoomConference(myRoomData);
    }
    
    private void disableMyRoomConference(RoomBridgeData myRoomData) {
        // An empty RoomBridgeData replaces the published number, which withdraws the conference
        // from the vCard.
        ClientCommonApplication.getInstance().getXmppManager().updateOwnMyRoomNumber(myRoomData,new RoomBridgeData());
        MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
    }
    
    public void storeOwnConferenceData() {
        // fetch all own conference data once so it can be matched later without querying it again
        if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();

            try {
                // A failed request only logs, and the field keeps its earlier value, which may be
                // null.
                ownConfereceData = xsiRequestManager.getMeetMeConferenceBridgeData();
            } catch (XsiException e) {
                Log.e(Log.getTagClient(MyRoomDataManager.class), "", e);
            }
            
            if (LicenseManager.getInstance().isUvsAudioLicensed()) {
                try {
                    ownUVSData = xsiRequestManager.getUVSDataRequest();
                } catch (XsiException e) {
                    Log.e(Log.getTagClient(MyRoomDataManager.class), "", e);
                }
            }
        }
    }

    /***
     * For the outgoing call conference participant, return RoomBridgeData info if own bridge is match.
     * 
     * @param toNumberClean din format which does not contain dots, dashes or any other special symbols
     * @return RoomBridgeData. If no structure is initialized,
     *         the number is not matched.
     */
    public RoomBridgeData getConferenceData(String toNumberClean, String toRoomId, String toPinId, String bridgeId) {
        // The result is never null. An unmatched number yields an empty RoomBridgeData, which is
        // the caller's no-match signal.
        RoomBridgeData roomBridge = new RoomBridgeData();
        if (!TextUtils.isEmpty(toNumberClean)) {
            // searching into UVS logic first
            if (ownUVSData != null 
                    && (StringUtils.isPhoneMatch(toNumberClean, ownUVSData.getBridgeAddress())
                        || StringUtils.isPhoneMatch(toNumberClean, ownUVSData.getBridgeExtension()))) {
                roomBridge.setNumber(toNumberClean);
                roomBridge.setConfType("UVS");
                // An explicit bridge id wins. An empty one falls back to the id from own UVS data.
                if (TextUtils.isEmpty(bridgeId)) {
                    // try to get room data from own UVS conference data
                    roomBridge.setBridgeId(ownUVSData.getBridgeId());
                } else {
                    // the bridge ID was provided; use the exact value
                    roomBridge.setBridgeId(bridgeId);
                }
                roomBridge.setRoomId(toRoomId);
            } else if (ownConfereceData != null && !ownConfereceData.isEmpty()) {
                // searching into Meet-Me logic
                for (MeetMeConferenceBridgeData data : ownConfereceData) {
                    // Null entries are skipped and the first match wins. A Meet-me match carries
                    // no bridge id.
                    if (data != null && (StringUtils.isPhoneMatch(toNumberClean, data.getNumber())
                            || StringUtils.isPhoneMatch(toNumberClean, data.getExtension()))) {
                        roomBridge.setNumber(toNumberClean);
                        roomBridge.setConfType("Meet-me");
                        roomBridge.setRoomId(toRoomId);
                        if (!TextUtils.isEmpty(toPinId)) {
                            roomBridge.setPin(toPinId);
                        }
                        break;
                    }
                }
            }
        }
        return roomBridge;
    }

}
