/*
 * Builds a Spannable copy of a display name in which each case-insensitive occurrence of a search
 * string is tinted with the AccentText colour read once in the constructor.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import org.belrito.android.R;

public class TextHighlighter {

	private int matchSearchColor;

	public TextHighlighter(Context ctx) {
		matchSearchColor = ContextCompat.getColor(ctx, R.color.AccentText);
	}

	/**
	 * Tries every start index from 0 to n-1. For "banana" with "an", n is 5 and spans cover 1–3
	 * and 3–5. Overlapping matches each get their own span. A search string longer than the name
	 * makes n zero or negative, so the name comes back untinted.
	 */
	public Spannable getHighlightedName(String displayName, String searchStr) {
		Spannable wordToSpan = new SpannableString(displayName);

		if (!TextUtils.isEmpty(searchStr)) {
			final int searchStrLength = searchStr.length();
			int n = displayName.length() - searchStrLength + 1;
			int i = 0;
			while (i < n) {
				if (displayName.regionMatches(true, i, searchStr, 0, searchStrLength)) {
					ForegroundColorSpan black = new ForegroundColorSpan(matchSearchColor);
					wordToSpan.setSpan(black, i, i + searchStrLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				i++;
			}
		}
		return wordToSpan;
	}
}
