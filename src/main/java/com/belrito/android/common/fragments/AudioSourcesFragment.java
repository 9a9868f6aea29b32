/*
 * Shows a frameless popup listing speaker, handset and Bluetooth audio routes and reports the
 * user's choice to a listener as one of the SOURCE_ codes. The routes are listed only while the
 * call controller has a current call, so with no call the list is empty. Optional arguments choose
 * whether it is anchored at the top or the bottom right and give the vertical offset, which is
 * applied on each resume. Dismissing the dialog in any way also sends SOURCE_DISMISS to the same
 * listener.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AudioSourcesFragment extends DialogFragment {

    /**
     * These codes are the values the listener receives; the first three also serve as the list
     * items' commands, and SOURCE_DISMISS is sent only from onDismiss.
     */
    public static final int  SOURCE_SPEAKER = 0;
    public static final int  SOURCE_HANDSET = 1;
    public static final int  SOURCE_BLUETOOTH = 2;
    public static final int  SOURCE_DISMISS = 3;
    /**
     * Argument keys: LOC_TOP picks top or bottom anchoring and LOC_OFFSET is the pixel offset from
     * that edge; without arguments the popup sits at the bottom with offset 0.
     */
    public static final String LOC_TOP = "LOC_TOP";
    public static final String LOC_OFFSET = "LOC_OFFSET";

    public interface OnAudioSourceSelectedEventListener {
        void onAudioSourceSelected(int source);
    }
    /**
     * Set only through newInstance; while it is null, item clicks and dismissal do nothing.
     */
    private OnAudioSourceSelectedEventListener listener = null;
    private boolean isTop;
    private int offset;

    ListView listView;

    public static  AudioSourcesFragment newInstance(OnAudioSourceSelectedEventListener l)
    {

        AudioSourcesFragment frag = new AudioSourcesFragment();
        frag.setAudioSourceSelectedEventListener(l);

        return frag;
    }

    private void setAudioSourceSelectedEventListener(OnAudioSourceSelectedEventListener l)
    {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, or the frameless popup style
        // would not apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, org.belrito.android.R.style.Panel_PopupMenu_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature only works before the window's content is set, so it runs ahead of
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Bundle data = getArguments();
        if(data != null) {
            isTop = data.getBoolean(LOC_TOP, false);
            // getInt returns 0 when the key is absent.
            offset = data.getInt(LOC_OFFSET);
        }

        View v = inflater.inflate(org.belrito.android.R.layout.menu_popup_dialog, container);

        listView = (ListView) v.findViewById(android.R.id.list);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();

        final List<DialogListItem> items = new ArrayList<DialogListItem>();

        // The three routes are added only for an active call; otherwise the adapter gets an empty
        // list.
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
        if(call != null){

            items.add(new DialogListItem(getString(org.belrito.android.R.string.btn_call_phone_speaker_value), SOURCE_SPEAKER, true, org.belrito.android.R.id.call_control_audio_source_speaker));
            items.add(new DialogListItem(getString(org.belrito.android.R.string.btn_call_handset), SOURCE_HANDSET, true, org.belrito.android.R.id.call_control_audio_source_handset));
            items.add(new DialogListItem(getString(org.belrito.android.R.string.btn_call_bluetooth), SOURCE_BLUETOOTH, true, org.belrito.android.R.id.call_control_audio_source_bluetooth));


        }

        final OverflowListAdapter adapter = new OverflowListAdapter(activity, items, true);

        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                // The command is read from the adapter item, not taken from the position, so it
                // stays right if the item order changes; clicking does not close the dialog
                // itself.
                int command =  adapter.getItem(i).getCommand();
                if(listener != null)
                    listener.onAudioSourceSelected(command);
            }
        });

        adapter.notifyDataSetChanged();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position and size are reapplied on every resume, when the dialog window already exists.
        setDialogPosition();
    }

    private void setDialogPosition(){
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        // A dim amount of 0 leaves the screen behind the popup undimmed.
        wlp.dimAmount = 0f;
        getDialog().getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The width is fixed at 250 dp converted to pixels for the display density; the height
        // wraps its content.
        wlp.width = ContextUtils.translateDIPToPixels(getActivity(), 250.0);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if(isTop)
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
        else
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

        // With TOP or BOTTOM gravity, y counts from that edge: isTop true and offset 120 put the
        // popup's top 120 px below the top of the screen, right aligned.
        wlp.y = offset;
        window.setAttributes(wlp);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal, including a touch outside, reports SOURCE_DISMISS, so a listener that
        // closes the dialog after a choice receives that source and then SOURCE_DISMISS.
        if(listener != null)
            listener.onAudioSourceSelected(SOURCE_DISMISS);
    }
}
