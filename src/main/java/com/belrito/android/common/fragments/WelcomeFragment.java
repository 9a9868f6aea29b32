/*
 * Builds, in code, a centred vertical layout holding a large title above a short text, with the
 * same padding on all four sides.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * The idle page of the tablet's right panel, shown while no contact or
 * communication is open.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 32 dp to pixels, and the cast truncates: a density of 1.5 gives 48 px and 2.0
        // gives 64 px.
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextAppearance(inflater.getContext(), android.R.style.TextAppearance_Large);
        title.setText(R.string.welcome_title);
        layout.addView(title);

        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.welcome_text_short);
        layout.addView(text);
        return layout;
    }
}
