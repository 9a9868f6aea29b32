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

    private TPJniManager tpJniManager;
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

        if (!tpJniManager.WebRTCisEnabled()) {
            TextView disabled = new TextView(this);
            disabled.setText(R.string.webrtc_not_enabled);
            content.addView(disabled);
            setContentView(content);
            return;
        }

        noiseSuppression = addNumber("Noise suppression", tpJniManager.WebRTCgetNoiseSuppression());
        agcMode = addNumber("AGC mode", tpJniManager.WebRTCgetAutomaticGainControlMode());
        agcTargetLevel = addNumber("AGC target level (dBFS)",
                tpJniManager.WebRTCgetAutomaticGainControlConfigTargetLevel());
        agcCompressionGain = addNumber("AGC compression gain (dB)",
                tpJniManager.WebRTCgetAutomaticGainControlConfigDigitalCompressionGain());
        agcLimiter = addCheck("AGC limiter", tpJniManager.WebRTCgetAutomaticGainControlConfigLimiterEnable());
        echoControl = addNumber("Echo control", tpJniManager.WebRTCgetEchoControl());
        aecmMode = addNumber("Mobile echo control", tpJniManager.WebRTCgetAcousticEchoControlforMobilesMode());
        aecmComfortNoise = addCheck("Comfort noise",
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

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    private EditText addNumber(String label, int value) {
        TextView title = new TextView(this);
        title.setText(label);
        content.addView(title);
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.setText(String.valueOf(value));
        content.addView(edit);
        return edit;
    }

    private CheckBox addCheck(String label, boolean checked) {
        CheckBox check = new CheckBox(this);
        check.setText(label);
        check.setChecked(checked);
        content.addView(check);
        return check;
    }

    private void save() {
        try {
            tpJniManager.WebRTCsetNoiseSuppression(readInt(noiseSuppression));
            tpJniManager.WebRTCsetAutomaticGainControlMode(readInt(agcMode));
            tpJniManager.WebRTCsetAutomaticGainControlConfig(readInt(agcTargetLevel),
                    readInt(agcCompressionGain), agcLimiter.isChecked());
            tpJniManager.WebRTCsetEchoControl(readInt(echoControl));
            tpJniManager.WebRTCsetAcousticEchoControlforMobiles(readInt(aecmMode), aecmComfortNoise.isChecked());
            finish();
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid value", e);
            Toast.makeText(this, R.string.webrtc_invalid_value, Toast.LENGTH_SHORT).show();
        }
    }

    private static int readInt(EditText edit) {
        return Integer.parseInt(edit.getText().toString().trim());
    }
}
