/*
 * Keeps the sets of in-call function ids, which are plain integers, that a call screen may show,
 * and splits them into visible and overflow entries for voice calls, video calls and tablet call
 * control. The constructor builds three candidate lists from the transfer and conference settings.
 * setAvailableFunctions then filters a position-to-id map against those lists into voiceFunctions,
 * videoFunctions and tabletCallControlFunctions. Each update method copies one of those maps,
 * drops ids that do not fit the given call's state, licences and background calls, and refills the
 * matching visible and overflow maps. Getters hand out copies, and every public method except
 * getInstance locks on the single shared instance.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Single process-wide instance; the maps below are shared state that is read and rewritten under
 * the object lock.
 */
public class CallFunctionManager implements ICallFunctionManager {
	
	private static final String TAG = Log.getTagClient(CallFunctionManager.class);
	/**
	 * Created lazily by getInstance; that first call reads the UC configuration through
	 * ClientCommonApplication.
	 */
	private static CallFunctionManager instance;
	
	/**
	 * Last accepted map from position key to function id, consulted when the filtered maps are
	 * rebuilt.
	 */
	private TreeMap<Integer, Integer> availableFunctionsMap = new TreeMap<Integer, Integer>();
	
	/**
	 * Candidate ids per screen. For video and tablet, an id's index in its list becomes its key in
	 * the filtered map, so the add order sets the button order there.
	 */
	private ArrayList<Integer> possibleVoiceFunctions = new ArrayList<Integer>();
	private ArrayList<Integer> possibleVideoFunctions = new ArrayList<Integer>();
	private ArrayList<Integer> possibleTabletCallControlFunctions = new ArrayList<Integer>();

	/**
	 * Filtered maps built by setAvailableFunctions; each update method starts from a copy of one
	 * of these.
	 */
	private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> videoFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> tabletCallControlFunctions = new TreeMap<Integer, Integer>();
	
	/**
	 * Results of the update methods: the first entries in key order are buttons and the rest are
	 * overflow. They keep their last computed contents until an update runs with a non-null call.
	 */
	private TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVoiceOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVideoFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVideoOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleTabletCallControlFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleTabletOverflowMenuFunctions = new TreeMap<Integer, Integer>();
	
	/**
	 * Caps on how many entries go into each visible map before the rest spill into overflow; for
	 * video, id 13 also ends the visible run.
	 */
	public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
	public static final int MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT = 5;
	public static final int MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT = 4;
	
	/**
	 * Creates the instance on first use and returns the same one on every later call.
	 */
	public static CallFunctionManager getInstance() {
		if(instance == null)
		{
			instance = new CallFunctionManager();
		}
		return instance;
	}
	
	/**
	 * Fallback used when setAvailableFunctions gets a null or empty map. Keys are positions 0 to
	 * 14 and values are function ids. Passing this non-empty map back into setAvailableFunctions
	 * ends the recursion after one step. Example: with transfer and conference both off, the voice
	 * filter keeps keys 1, 2, 3, 5, 6, 7 and 9, which hold ids 0, 1, 2, 6, 4, 3 and 5.
	 */
	private void initDefaultFunctions() {
		TreeMap<Integer, Integer> defaultAvailableFuncs = new TreeMap<Integer, Integer>();
		defaultAvailableFuncs.put(0, 18);
		defaultAvailableFuncs.put(1, 0);
		defaultAvailableFuncs.put(2, 1);
		defaultAvailableFuncs.put(3, 2);
		defaultAvailableFuncs.put(4, 13);
		defaultAvailableFuncs.put(5, 6);
		defaultAvailableFuncs.put(6, 4);
		defaultAvailableFuncs.put(7, 3);
		defaultAvailableFuncs.put(8, 12);
		defaultAvailableFuncs.put(9, 5);
		defaultAvailableFuncs.put(10, 7);
		defaultAvailableFuncs.put(11, 8);
		defaultAvailableFuncs.put(12, 9);
		defaultAvailableFuncs.put(13, 10);
		defaultAvailableFuncs.put(14, 11);
		
		setAvailableFunctions(defaultAvailableFuncs);
	}

	/**
	 * Reads the transfer and conference flags once. The ids tied to them (9 for transfer; 7, 8, 10
	 * and 11 for conference) become candidates only when the flag is on at construction.
	 */
	private CallFunctionManager() {
		Log.started(TAG,"CallFunctionManager()#");
		boolean isBlindTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
		boolean isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled();
									
		// Voice candidates. Voice keys come from the available map, not from this list, so the
		// order here does not set the voice button order.
		possibleVoiceFunctions.add(0);
		possibleVoiceFunctions.add(1);
		possibleVoiceFunctions.add(2);
		possibleVoiceFunctions.add(4);
		possibleVoiceFunctions.add(3);
		possibleVoiceFunctions.add(6);
		possibleVoiceFunctions.add(5);
		if(isBlindTransferEnabled)
			possibleVoiceFunctions.add(9);
		if(isConferenceEnabled){
			possibleVoiceFunctions.add(10);
			possibleVoiceFunctions.add(11);
			possibleVoiceFunctions.add(8);
			possibleVoiceFunctions.add(7);
		}
		
		// Video candidates. The index of each id here is its key in videoFunctions, so 18 sorts
		// first and the conference and transfer ids come after 5.
		possibleVideoFunctions.add(18);

		possibleVideoFunctions.add(1);
		possibleVideoFunctions.add(0);
		possibleVideoFunctions.add(2);
		possibleVideoFunctions.add(13);
		possibleVideoFunctions.add(6);

		possibleVideoFunctions.add(4);
		possibleVideoFunctions.add(12);

		possibleVideoFunctions.add(5);
		
		if(isConferenceEnabled){
			possibleVideoFunctions.add(7);
			possibleVideoFunctions.add(8);
		}
		if(isBlindTransferEnabled)
			possibleVideoFunctions.add(9);
		if(isConferenceEnabled){
			possibleVideoFunctions.add(10); 
			possibleVideoFunctions.add(11);
		}
		
		for (Map.Entry<Integer, Integer> entry : availableFunctionsMap.entrySet()) {
			if (possibleVideoFunctions.contains(entry.getValue())) {
				videoFunctions.put(entry.getKey(), entry.getValue());
			}
		}
		
		// Tablet candidates. As with video, the list index becomes the key, so id 1 gets key 0.
		possibleTabletCallControlFunctions.add(1);
		possibleTabletCallControlFunctions.add(0);
		possibleTabletCallControlFunctions.add(2);
		possibleTabletCallControlFunctions.add(3);
		possibleTabletCallControlFunctions.add(12);
		possibleTabletCallControlFunctions.add(4);
		possibleTabletCallControlFunctions.add(6);
		possibleTabletCallControlFunctions.add(5);
		if(isBlindTransferEnabled)
			possibleTabletCallControlFunctions.add(9);
		if(isConferenceEnabled){
			possibleTabletCallControlFunctions.add(10);
			possibleTabletCallControlFunctions.add(11);
			possibleTabletCallControlFunctions.add(8);
			possibleTabletCallControlFunctions.add(7);
		}
		
		// Must run after all three candidate lists are filled, because filtering checks membership
		// in them. Null makes it load the defaults.
		setAvailableFunctions(null);
	}

	/**
	 * Rebuilds the filtered maps from a position-to-id map. Voice keeps the caller's keys. Video
	 * and tablet are re-keyed by candidate-list index and only need the id to appear somewhere
	 * among the input's values. Example with the defaults: id 13 is at index 4 of
	 * possibleVideoFunctions, so videoFunctions gets 4 -> 13. The input map is stored by
	 * reference.
	 */
	public synchronized void setAvailableFunctions(TreeMap<Integer, Integer> functionMap) {
		// A null or empty map means use the defaults; initDefaultFunctions calls back into this
		// method with a filled map.
		if((functionMap == null) || (functionMap.isEmpty())){
			initDefaultFunctions();
			return;
		}
		
		availableFunctionsMap = functionMap;
		
		// Cleared before refilling so that ids missing from the new map do not linger.
		voiceFunctions.clear();
		videoFunctions.clear();
		tabletCallControlFunctions.clear();
		
		for (Map.Entry<Integer, Integer> entry : availableFunctionsMap.entrySet()) {
			if(possibleVoiceFunctions.contains(entry.getValue())){
				// Id 11 is never placed in the voice map, even when it is a candidate.
				if(entry.getValue() != 11) {
					voiceFunctions.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		// Walking the candidate list rather than the input makes key order follow candidate order.
		// An id that appears twice in the input still yields one entry.
		for (int i=0; i<possibleVideoFunctions.size(); i++) {
			if(availableFunctionsMap.containsValue(possibleVideoFunctions.get(i))) {
				videoFunctions.put(i, possibleVideoFunctions.get(i));
			}
		}
		
		for (int i=0; i<possibleTabletCallControlFunctions.size(); i++) {
			if(availableFunctionsMap.containsValue(possibleTabletCallControlFunctions.get(i))) {
				tabletCallControlFunctions.put(i, possibleTabletCallControlFunctions.get(i));
			}
		}
	}
	
	/**
	 * Returns a copy, so callers cannot change the manager's own map.
	 */
	@Override
	public synchronized TreeMap<Integer, Integer> getVoiceFunctions() {
		return new TreeMap<Integer, Integer>(voiceFunctions);
	}
	
	@Override
	public synchronized TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
		return new TreeMap<Integer, Integer>(visibleVoiceFunctions);
	}
	
	/**
	 * Entries beyond the first six from the last voice update; this is empty when six or fewer
	 * remained.
	 */
	public synchronized TreeMap<Integer, Integer> getVisibleVoiceOverflowFunctions() {
		return new TreeMap<Integer, Integer>(visibleVoiceOverflowFunctions);
	}
	
	public synchronized TreeMap<Integer, Integer> getVideoFunctions() {
		return new TreeMap<Integer, Integer>(videoFunctions);
	}

	public synchronized TreeMap<Integer, Integer> getVisibleVideoFunctions() {
		return new TreeMap<Integer, Integer>(visibleVideoFunctions);
	}
	
	/**
	 * Holds only the entries whose keys come after the one holding id 13 in the last video split.
	 */
	public synchronized TreeMap<Integer, Integer> getVisibleVideoOverflowFunctions() {
		return new TreeMap<Integer, Integer>(visibleVideoOverflowFunctions);
	}
	
	public synchronized TreeMap<Integer, Integer> getTabletCallControlFunctions() {
		return new TreeMap<Integer, Integer>(tabletCallControlFunctions);
	}
	
	public synchronized TreeMap<Integer, Integer> getVisibleCallControlFunctions() {
		return new TreeMap<Integer, Integer>(visibleTabletCallControlFunctions);
	}
	
	/**
	 * Entries beyond the first four from the last tablet update.
	 */
	public synchronized TreeMap<Integer, Integer> getVisibleCallControlOverflowFunctions() {
		return new TreeMap<Integer, Integer>(visibleTabletOverflowMenuFunctions);
	}
	
	/**
	 * Recomputes the visible and overflow voice maps for the given call. Two copies are taken: the
	 * loop walks one while removing from the other, so no map is changed during its own iteration.
	 * Because the result starts as a full copy, "add" only puts back the same entry. Only removal
	 * changes the result, and ids with no case stay. A null call leaves both visible maps
	 * unchanged.
	 */
	public synchronized void updateVoiceFunctions(Call call, boolean hasAnyInHoldCall) {
		TreeMap<Integer, Integer> newVoiceFunctions = new TreeMap<Integer, Integer>(getVoiceFunctions());
		TreeMap<Integer, Integer> modifiedVoiceFunctions = new TreeMap<Integer, Integer>(getVoiceFunctions());
		if (call != null) {
			// Conference rules: 3 needs the video licence; 5 shows only without a held call; 6
			// shows only with a held call on a non-FAC call; 7, 9 and 10 are always hidden; 8 and
			// 11 are kept.
			if (call.isConference()) {
				// Conference
				for(Map.Entry<Integer, Integer> entry : modifiedVoiceFunctions.entrySet()) {
					boolean addToList = false;
					boolean removeFromList = false;
					
					switch (entry.getValue()) {
					case 3:
						if(LicenseManager.getInstance().isVideoLicensed()) {
							addToList = true;
						}else {
							removeFromList = true;
						}
						break;
					case 5:
						if (hasAnyInHoldCall){
							removeFromList = true;
						}else {
							addToList = true;
						}
						break;
					case 6:
						if (hasAnyInHoldCall && !call.isFAC()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 7:
						removeFromList = true;
						break;
					case 8:
						addToList = true;
						break;
					case 9:
						removeFromList = true;
						break;
					case 10:
						removeFromList = true;
						break;
					case 11:
						addToList = true;
						break;
					}
					if(addToList) {
						newVoiceFunctions.put(entry.getKey(), entry.getValue());
					}
					
					if(removeFromList) {
						newVoiceFunctions.remove(entry.getKey());
					}
				}

			} else {

				// Single Call

				// see which buttons of the available voice functions to hide
				boolean isBlindTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();

				// Single-call rules. The transfer flag is read again from the configuration here
				// rather than taken from the constructor.
				for (Map.Entry<Integer, Integer> entry : modifiedVoiceFunctions.entrySet()) {
					boolean addToList = false;
					boolean removeFromList = false;

					String roomNumber = null;
					switch (entry.getValue()) {
					case 3:
						// Reads the user's own room conference number, to compare it with the
						// number this call originally dialled.
						RoomBridgeData roomInfo = MockMSRPChatManager.getInstance().getMyRoomInfoData();
						roomNumber = roomInfo.getConferenceNumber();
						// Example: with a video licence, an outgoing call whose original dialled
						// number equals the room number shows 3 only if UVS video is also
						// licensed. A call that is not outgoing shows it whenever video is
						// licensed.
						if(LicenseManager.getInstance().isVideoLicensed())
						{
							if(!call.isOutgoing() || !call.getOriginalDialedNumber().equals(roomNumber) || LicenseManager.getInstance().isUvsVideoLicensed()){
								addToList = true;
							}
							else{
								removeFromList = true;
							}
						}
						else
						{
							removeFromList = true;
						}
						
						break;
					case 5:
						// Hidden during a talk-first transfer or while another call is held.
						if (!call.isTransferTalkFirst() && !hasAnyInHoldCall) {
							addToList = true;
						}else {
							removeFromList = true;
						}
						break;
					case 6:
						if (hasAnyInHoldCall && !call.isFAC()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 7:
						// Needs conference enabled and a non-FAC call, plus either a background
						// conference or a background call.
						if(ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
								!call.isFAC()){
							if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference())
								addToList = true;
							else if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls())
								addToList = true;
							else
								removeFromList = true;
						}
						else
							removeFromList = true;
						break;
					case 8:
						removeFromList = true;
						break;
					case 9:
						// Hidden while any talk-first transfer call exists, even when this call is
						// not one.
						if (isBlindTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 10:
						// The talk-first transfer check takes precedence over the configuration
						// and held-call checks.
						if (call.isTransferTalkFirst()) {
							removeFromList = true;
						}else if( ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
								!hasAnyInHoldCall) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 11:
						removeFromList = true;
						break;
					}

					if(addToList) {
						newVoiceFunctions.put(entry.getKey(), entry.getValue());
					}
					
					if(removeFromList) {
						newVoiceFunctions.remove(entry.getKey());
					}
				}
			}
			
			// With six or fewer ids, the filtered map itself becomes the visible map and overflow
			// stays empty. With more, the six lowest keys are visible and the rest overflow.
			// Example: eight ids keyed 1 to 8 give keys 1 to 6 visible and keys 7 and 8 in
			// overflow.
			visibleVoiceFunctions.clear();
			visibleVoiceOverflowFunctions.clear();
			if (newVoiceFunctions.size() <= MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
				visibleVoiceFunctions = newVoiceFunctions;
			} else {
				for(Integer key : newVoiceFunctions.keySet()) {
					if (visibleVoiceFunctions.size() < MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
						visibleVoiceFunctions.put(key, newVoiceFunctions.get(key));
					} else {
						visibleVoiceOverflowFunctions.put(key, newVoiceFunctions.get(key));
					}
				}
			}
		}
	}

	/**
	 * Same copy-and-filter pattern as updateVoiceFunctions, applied to video. The rules run only
	 * for a video call. For a non-video call, the full videoFunctions copy goes straight to the
	 * split. A null call changes nothing.
	 */
	public synchronized void updateVideoFunctions(Call call, boolean hasAnyInHoldCall) {
		TreeMap<Integer, Integer> newVideoFunctions = new TreeMap<Integer, Integer>(getVideoFunctions());
		TreeMap<Integer, Integer> modifiedVideoFunctions = new TreeMap<Integer, Integer>(getVideoFunctions());
		
		if (call != null) {
			if (call.isVideo()) {
				if(call.isConference()){
					// Conference
					for(Map.Entry<Integer, Integer> entry : modifiedVideoFunctions.entrySet()) {
						boolean addToList = false;
						boolean removeFromList = false;
						
						switch (entry.getValue()) {
						// Id 18 stays only on a non-tablet device with XMPP enabled; the
						// single-call branch uses the same rule.
						case 18:
							if(ClientCommonApplication.getInstance().isTablet() || !ClientCommonApplication.getInstance().isXmppEnabled()) {
								removeFromList = true;
							}
							else{
								addToList=true;
							}
							break;
							
						// In a video conference, 3 is always hidden; 5, 6, 7, 8, 9, 10 and 11
						// follow the same rules as in the voice conference case.
						case 3:
							removeFromList = true;
							break;
							
						case 5:
							if (hasAnyInHoldCall) {
								removeFromList = true;
							}else {
								addToList = true;
							}
							break;
							
						case 6:
							if (hasAnyInHoldCall && !call.isFAC()) {
								addToList = true;
							} else {
								removeFromList = true;
							}
							break;
						case 7:
							removeFromList = true;
							break;
						case 8:
							addToList = true;
							break;
						case 9:
							removeFromList = true;
							break;
						case 10:
							removeFromList = true;
							break;
						case 11:
							addToList = true;
							break;
						}
						if(addToList) {
							newVideoFunctions.put(entry.getKey(), entry.getValue());
						}
						
						if(removeFromList) {
							newVideoFunctions.remove(entry.getKey());
						}
					}
				} else {
					// Single Call
					// see which buttons of the available video functions to hide
					boolean isBlindTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
	
					// Ids with no case here, such as 0, 1, 2, 4 and 13, stay as they are.
					for (Map.Entry<Integer, Integer> entry : modifiedVideoFunctions.entrySet()) {
						boolean addToList = false;
						boolean removeFromList = false;
	
						switch (entry.getValue()) {
						case 18:
							if(ClientCommonApplication.getInstance().isTablet() || !ClientCommonApplication.getInstance().isXmppEnabled()) {
								removeFromList = true;
							}
							else{
								addToList=true;
							}
							break;
						case 5:
							// Unlike the voice rule, a held call does not hide 5 here; only a
							// talk-first transfer does.
							if (call.isTransferTalkFirst()) {
								removeFromList = true;
							}else {
								addToList = true;
							}
							break;
						case 6:
							if (hasAnyInHoldCall && !call.isFAC()) {
								addToList = true;
							} else {
								removeFromList = true;
							}
							break;
						// Id 12 depends on the video licence alone.
						case 12:
							if(LicenseManager.getInstance().isVideoLicensed())
								addToList = true;
							else
								removeFromList = true;
						
							break;
						case 8:
							removeFromList = true;
							break;
						case 9:
							if (isBlindTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
								addToList = true;
							} else {
								removeFromList = true;
							}
							break;
						case 10:
							// Besides the voice conditions, UVS audio must not be licensed unless
							// UVS video is too. Example: with UVS audio on and UVS video off, 10
							// is hidden.
							if (call.isTransferTalkFirst()) {
								removeFromList = true;
							}else if(ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
									!hasAnyInHoldCall && 
									(!LicenseManager.getInstance().isUvsAudioLicensed() ||
											LicenseManager.getInstance().isUvsVideoLicensed())) {
								addToList = true;
							} else {
								removeFromList = true;
							}
							break;
						case 11:
							removeFromList = true;
							break;
						case 7:
							if(ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
									!call.isFAC()) {
								if (call.isConference()) {
									removeFromList = true;
								} else if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference()) {
									addToList = true;
								} else if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls()) {
									addToList = true;
								} else {
									removeFromList = true;
								} 
							}
							else
								removeFromList = true;
							break;
						}
						
						if(addToList) {
							newVideoFunctions.put(entry.getKey(), entry.getValue());
						}
						
						if(removeFromList) {
							newVideoFunctions.remove(entry.getKey());
						}
					}
				}
			}
			
			// Until id 13 has been placed, entries fill the visible map up to five; every entry
			// after 13 goes to overflow. Example with the default order 18, 1, 0, 2, 13, 6 and so
			// on: the first five are visible and 6 onward overflow. If 18 was removed, 1, 0, 2 and
			// 13 are visible and the rest overflow.
			visibleVideoFunctions.clear();
			visibleVideoOverflowFunctions.clear();			
			for (Integer key : newVideoFunctions.keySet()) {
				if (!visibleVideoFunctions.containsValue(13)) {
					if (visibleVideoFunctions.size() < MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT) {
						visibleVideoFunctions.put(key, newVideoFunctions.get(key));
					} 
				}else {
					visibleVideoOverflowFunctions.put(key, newVideoFunctions.get(key));
				}
			}
			
		}
	}

	/**
	 * Tablet version of the same pattern. It has no outer video check; instead, ids 3 and 12 are
	 * decided by whether the call is video. A null call changes nothing.
	 */
	public synchronized void updateTabletCallControlFunctions(Call call, boolean hasAnyInHoldCall) {
		TreeMap<Integer, Integer> newTabletCallControlFunctions = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());
		TreeMap<Integer, Integer> modifiedTabletCallControlFunctions = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());
		if (call != null) {
			if (call.isConference()) {
				// Conference
				for(Map.Entry<Integer, Integer> entry : modifiedTabletCallControlFunctions.entrySet()) {
					boolean addToList = false;
					boolean removeFromList = false;
					
					switch (entry.getValue()) {
					case 5:
						if (hasAnyInHoldCall){
							removeFromList = true;
						}else {
							addToList = true;
						}
						break;
					case 6:
						if (hasAnyInHoldCall && !call.isFAC()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 7:
						removeFromList = true;
						break;
					case 8:
						addToList = true;
						break;
					case 9:
						removeFromList = true;
						break;
					case 10:
						removeFromList = true;
						break;
					case 11:
						addToList = true;
						break;
					case 12:
						 // Id 12 stays only on licensed video calls and id 3 only on licensed
						 // non-video calls, so at most one of them remains.
						 if (LicenseManager.getInstance().isVideoLicensed() && (call.isVideo() == true)) {
							 addToList = true;
						 } else {
							 removeFromList = true;
						 }
						break;
					case 3:
						 if (LicenseManager.getInstance().isVideoLicensed() && (call.isVideo() == false)) {
							 addToList = true;
						 } else {
							 removeFromList = true; 
						 }
						break;
					}
					
					if(addToList) {
						newTabletCallControlFunctions.put(entry.getKey(), entry.getValue());
					}
					
					if(removeFromList) {
						newTabletCallControlFunctions.remove(entry.getKey());
					}
				}

			} else {

				// Single Call

				// see which buttons of the available call control functions to hide
				boolean isBlindTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();

				for (Map.Entry<Integer, Integer> entry : modifiedTabletCallControlFunctions.entrySet()) {
					boolean addToList = false;
					boolean removeFromList = false;

					String roomNumber = null;
					switch (entry.getValue()) {
					case 5:
						if (!call.isTransferTalkFirst() && !hasAnyInHoldCall) {
							addToList = true;
						}else {
							removeFromList = true;
						}
						break;
					case 6:
						if (hasAnyInHoldCall && !call.isFAC()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 3:
						RoomBridgeData roomInfo = MockMSRPChatManager.getInstance().getMyRoomInfoData();
						roomNumber = roomInfo.getConferenceNumber();
						// Same rule as for voice, but also limited to non-video calls.
						if(LicenseManager.getInstance().isVideoLicensed()  && (call.isVideo() == false)) {
							if(!call.isOutgoing() || !call.getOriginalDialedNumber().equals(roomNumber) || LicenseManager.getInstance().isUvsVideoLicensed()){
								addToList = true;
							}
							else{
								removeFromList = true;
							}
						}
						else
						{
							removeFromList = true;
						}
						break;
					case 9:
						// Hidden while any talk-first transfer call exists, as in the voice rule.
						if (isBlindTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 10:
						if (call.isTransferTalkFirst()) {
							removeFromList = true;
						}else if( ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
								!hasAnyInHoldCall && 
								(!LicenseManager.getInstance().isUvsAudioLicensed() ||
										LicenseManager.getInstance().isUvsVideoLicensed())
								) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 8:
						removeFromList = true;
						break;
					case 11:
						removeFromList = true;
						break;
					case 12:
						if (LicenseManager.getInstance().isVideoLicensed() && (call.isVideo() == true)) {
							addToList = true;
						} else {
							removeFromList = true;
						}
						break;
					case 7:
						if(ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && 
								!call.isFAC()){
							if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference())
								addToList = true;
							else if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls())
								addToList = true;
							else
								removeFromList = true;
						}
						else
							removeFromList = true;
						break;
					}

					if(addToList) {
						newTabletCallControlFunctions.put(entry.getKey(), entry.getValue());
					}
					
					if(removeFromList) {
						newTabletCallControlFunctions.remove(entry.getKey());
					}
				}
			}
			
			// The first four entries in key order are visible and the rest overflow. Example with
			// the defaults: if none of the first four is removed, keys 0 to 3 (ids 1, 0, 2 and 3)
			// are visible.
			visibleTabletCallControlFunctions.clear();
			visibleTabletOverflowMenuFunctions.clear();
			for (Integer key : newTabletCallControlFunctions.keySet()) {
				if (visibleTabletCallControlFunctions.size() < MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT) {
					visibleTabletCallControlFunctions.put(key, newTabletCallControlFunctions.get(key));
				} else {
					visibleTabletOverflowMenuFunctions.put(key, newTabletCallControlFunctions.get(key));
				}
			}
		}
	}
}
