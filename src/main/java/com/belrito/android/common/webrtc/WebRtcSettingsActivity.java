/*
 * Builds a settings screen in code for the engine's WebRTC audio processing. It reads each value
 * through TPJniManager into a numeric field or checkbox, and saves all of them back when Save is
 * pressed. When WebRTC is disabled, the screen shows only a notice. In that case no fields or Save
 * button exist. The field order on screen follows the order they are added in onCreate.
 */
package com.belrito.android.common.webrtc;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Debug screen of the engine's WebRTC audio processing: noise suppression,
 * automatic gain control, echo control and mobile echo control. Values are
 * read from the engine when the screen opens and written back on save.
 */
public class WebRtcSettingsActivity extends ActivityBase {
    private static final String TAG = Log.getTagClient(WebRtcSettingsActivity.class);

    /**
     * Taken from the application object in onCreate. It is used both for reading and saving.
     */
    private TPJniManager tpJniManager;
    /**
     * The column the add helpers append to. It must exist before they are called.
     */
    private LinearLayout content;

    private EditText noiseSuppression;
    private EditText agcMode;
    private EditText agcTargetLevel;
    private EditText agcCompressionGain;
    private CheckBox agcLimiter;
    private EditText echoControl;
    private EditText aecmMode;
    private CheckBox aecmComfortNoise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.webrtc_settings);
        tpJniManager = ClientCommonApplication.getInstance().getTPJniManager();

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        // Returns early with only the notice, leaving every field null. There is no Save button,
        // so save can't run.
        if (!tpJniManager.WebRTCisEnabled()) {
            TextView disabled = new TextView(this);
            disabled.setText(R.string.webrtc_not_enabled);
            content.addView(disabled);
            setContentView(content);
            return;
        }

        // Each value is shown as the engine reports it when the screen opens.
        noiseSuppression = addNumber(R.string.webrtc_noise_suppression, tpJniManager.WebRTCgetNoiseSuppression());
        agcMode = addNumber(R.string.webrtc_agc_mode, tpJniManager.WebRTCgetAutomaticGainControlMode());
        agcTargetLevel = addNumber(R.string.webrtc_agc_target_level,
                tpJniManager.WebRTCgetAutomaticGainControlConfigTargetLevel());
        // Target level, compression gain and limiter are read separately but saved in one call.
        agcCompressionGain = addNumber(R.string.webrtc_agc_compression_gain,
                tpJniManager.WebRTCgetAutomaticGainControlConfigDigitalCompressionGain());
        agcLimiter = addCheck(R.string.webrtc_agc_limiter, tpJniManager.WebRTCgetAutomaticGainControlConfigLimiterEnable());
        echoControl = addNumber(R.string.webrtc_echo_control, tpJniManager.WebRTCgetEchoControl());
        aecmMode = addNumber(R.string.webrtc_mobile_echo_control, tpJniManager.WebRTCgetAcousticEchoControlforMobilesMode());
        aecmComfortNoise = addCheck(R.string.webrtc_comfort_noise,
                tpJniManager.WebRTCgetAcousticEchoControlforMobilesComfortNoise());

        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        content.addView(save);

        // Only the full form scrolls. The disabled notice is set as the content directly.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * Adds a label and a signed-number field below the previous rows, returning the field so save
     * can read it.
     */
    private EditText addNumber(int labelResId, int value) {
        TextView title = new TextView(this);
        title.setText(labelResId);
        content.addView(title);
        EditText edit = new EditText(this);
        // The keyboard allows a minus sign, so negative values can be entered.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.setText(String.valueOf(value));
        content.addView(edit);
        return edit;
    }

    /**
     * Adds a labelled checkbox below the previous rows and returns it.
     */
    private CheckBox addCheck(int labelResId, boolean checked) {
        CheckBox check = new CheckBox(this);
        check.setText(labelResId);
        check.setChecked(checked);
        content.addView(check);
        return check;
    }

    /**
     * Writes the fields to the engine in a fixed order and closes the screen afterwards. If a
     * field fails to parse, the sequence stops there. Values written before that field are already
     * applied, later ones are not, and the screen stays open with a toast.
     */
    private void save() {
        try {
            tpJniManager.WebRTCsetNoiseSuppression(readInt(noiseSuppression));
            tpJniManager.WebRTCsetAutomaticGainControlMode(readInt(agcMode));
            // The three settings are passed together, so a bad compression gain also keeps the
            // target level and limiter from being saved.
            tpJniManager.WebRTCsetAutomaticGainControlConfig(readInt(agcTargetLevel),
                    readInt(agcCompressionGain), agcLimiter.isChecked());
            tpJniManager.WebRTCsetEchoControl(readInt(echoControl));
            tpJniManager.WebRTCsetAcousticEchoControlforMobiles(readInt(aecmMode), aecmComfortNoise.isChecked());
            // Reached only after every setter has run.
            finish();
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid value", e);
            Toast.makeText(this, R.string.webrtc_invalid_value, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Surrounding spaces are ignored. An empty field or one holding just "-" throws
     * NumberFormatException, which save catches.
     */
    private static int readInt(EditText edit) {
        return Integer.parseInt(edit.getText().toString().trim());
    }
}
