/*
 * Holds a fixed layout of six call functions, built once in the constructor, and a visible subset
 * that updateVisibleFunctions recomputes from the call state and from the transfer and conference
 * switches of UCConfiguration. Both getters return copies, so callers cannot change the stored
 * maps. Every access goes through the synchronized singleton, and the visible map is replaced
 * whole on each update rather than edited in place.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.configuration.UCConfiguration;

import org.belrito.common.application.ClientCommonApplication;

import java.util.Map;
import java.util.TreeMap;

/**
 * The in-call buttons of an Xsi call (a call of the line on another device): the Xsi
 * counterpart of CallFunctionManager, keyed by grid position, valued by function id
 * (1 hold, 6 swap, 7 merge, 8 add participant, 9 transfer, 10 conference).
 */
public class XsiCallFunctionManager implements ICallFunctionManager {

    private static final int HOLD = 1;
    private static final int SWAP = 6;
    private static final int MERGE = 7;
    private static final int ADD_PARTICIPANT = 8;
    private static final int TRANSFER = 9;
    private static final int CONFERENCE = 10;

    private static XsiCallFunctionManager instance;

    /**
     * Never changed after the constructor, so positions 0 to 5 always hold the same functions.
     */
    private final TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
    /**
     * Empty until the first updateVisibleFunctions call, so no buttons show before it.
     */
    private TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();

    public static synchronized XsiCallFunctionManager getInstance() {
        if (instance == null) {
            instance = new XsiCallFunctionManager();
        }
        return instance;
    }

    private XsiCallFunctionManager() {
        // Array order sets the positions: 0 hold, 1 transfer, 2 conference, 3 add participant, 4
        // swap, 5 merge.
        int[] functions = {HOLD, TRANSFER, CONFERENCE, ADD_PARTICIPANT, SWAP, MERGE};
        for (int i = 0; i < functions.length; i++) {
            voiceFunctions.put(i, functions[i]);
        }
    }

    @Override
    public synchronized TreeMap<Integer, Integer> getVoiceFunctions() {
        return new TreeMap<Integer, Integer>(voiceFunctions);
    }

    @Override
    public synchronized TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return new TreeMap<Integer, Integer>(visibleVoiceFunctions);
    }

    /** Chooses the buttons for the current Xsi call situation. */
    public synchronized void updateVisibleFunctions(boolean hasConference, boolean hasBackgroundCall,
                                                    boolean hasCallControl) {
        // Visible entries keep their original positions, so the keys can have gaps; with call
        // control, a background call, no conference and both switches on, the result is positions
        // 0, 1, 4 and 5 (hold, transfer, swap, merge).
        TreeMap<Integer, Integer> visible = new TreeMap<Integer, Integer>();
        // Without call control the map stays empty and every button is hidden, hold included.
        if (hasCallControl) {
            UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
            boolean transferEnabled = config.isTransferEnabled();
            boolean conferenceEnabled = config.isConferenceEnabled();
            for (Map.Entry<Integer, Integer> entry : voiceFunctions.entrySet()) {
                boolean show;
                // Merge and conference exclude each other through hasBackgroundCall, and transfer
                // disappears once a conference exists.
                switch (entry.getValue()) {
                    case HOLD:
                        show = true;
                        break;
                    case SWAP:
                        show = hasBackgroundCall;
                        break;
                    case MERGE:
                        show = conferenceEnabled && hasBackgroundCall && !hasConference;
                        break;
                    case ADD_PARTICIPANT:
                        show = conferenceEnabled && hasConference;
                        break;
                    case TRANSFER:
                        show = transferEnabled && !hasConference;
                        break;
                    case CONFERENCE:
                        show = conferenceEnabled && !hasConference && !hasBackgroundCall;
                        break;
                    // Any id other than the six is hidden.
                    default:
                        show = false;
                }
                if (show) {
                    visible.put(entry.getKey(), entry.getValue());
                }
            }
        }
        visibleVoiceFunctions = visible;
    }
}
