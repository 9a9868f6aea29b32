package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.EditIMMessageFragment;

import org.belrito.android.R;

/**
 * Edits the own presence message. The current message comes in the extra
 * "extra_im_status"; the fragment returns the new one in "extra_message".
 */
public class EditIMMessageActivity extends ActivityBase {

    public static final String EXTRA_IM_STATUS = "extra_im_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start. After recreation the fragment manager restores the fragment with
        // its edited text, and a second replace would discard it.
        if (savedInstanceState == null) {
            String message = getIntent().getStringExtra(EXTRA_IM_STATUS);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content,
                    EditIMMessageFragment.newInstance(getString(R.string.personal_message), message));
            ft.commit();
        }
    }
}
