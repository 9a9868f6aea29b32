package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belrito.android.xmpp.ParticipantData;

import java.util.ArrayList;

import org.belrito.android.R;

/**
 * Recipient field that shows each ParticipantData as an image chip. A chip is the text "<uri>, "
 * with an image span and a clickable span over all but the trailing space. mBuddies follows the
 * image spans through the span watcher and is never edited directly.
 */
public class TokenTextView extends MultiAutoCompleteTextView {

	public interface TokenListener {

		void onTokenAdded(Object token);
		void onTokenRemoved(Object token);

	}

	public enum TokenDeleteStyle {

		_Parent,
		Clear,
		PartialCompletion,
		ToString

	}
	private TokenSpanWatcher spanWatcher;
	private Tokenizer tokenizer;
	private TokenListener listener;
	private ArrayList<ParticipantData> mBuddies;
	private TokenClickableSpan mSelectedSpan;

	public TokenTextView(Context context) {
		super(context);
		init();
	}

	public TokenTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TokenTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTokenizer(new CommaTokenizer());
		setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setMovementMethod(TokenMovementMethod.getInstance());
		setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

		mBuddies = new ArrayList<ParticipantData>();
		Editable text = getText();

		// add the span watcher, this tells us when a token is added and removed
		spanWatcher = new TokenSpanWatcher();
		// Inclusive at both ends, so the watcher's range grows with the text and it keeps seeing
		// spans added anywhere.
		text.setSpan(spanWatcher, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// add a text watcher, this moves typed characters to the end of the text and removes tokens
		// that are overwritten by an edit.
		this.addTextChangedListener(new TokenTextWatcher());

		// Delete with a chip selected and nothing typed removes that chip on key down. Otherwise
		// the cursor jumps to the end, and returning false lets the normal delete act there.
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (mSelectedSpan != null && TokenTextView.this.getCurrentFilterText().length() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
						removeToken(mSelectedSpan);
						mSelectedSpan = null;
						return true;
					}
					// move the cursor to the end of all the text
					TokenTextView.this.setSelection(TokenTextView.this.getText().length());
				}
				return false;
			}
		});

		// append a placeholder character and clear the text again

		getText().append(" ");

		getText().clear();
	}

	@Override
	protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
		// filter only on the text of the current token
		getFilter().filter(text.subSequence(start, end), this);
	}

	@Override
	public void setTokenizer(Tokenizer t) {
		super.setTokenizer(t);
		// Kept for the findTokenStart and terminateToken calls below.
		tokenizer = t;
	}

	public void setTokenListener(TokenListener l) {
		listener = l;
	}
    public ArrayList<ParticipantData> getBuddies() { return mBuddies; }

	protected View getView(ParticipantData buddy, boolean isSelected ) {
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view;
		if(isSelected) {
			view = (LinearLayout) l.inflate(R.layout.participant_token_selected, (ViewGroup) getParent(), false);
		} else {
			view = (LinearLayout) l.inflate(R.layout.participant_token, (ViewGroup) getParent(), false);
		}


		TextView tv = (TextView) view.findViewById(R.id.name);

		String name = buddy.getContactName();
		// Falls back to the URI when the name is null or empty.
		if(!TextUtils.isEmpty(name)) {
			tv.setText(name);
		} else {
			tv.setText(buddy.getContactUri());
		}
		return view;
	}

	public String getCurrentFilterText() {
		Editable editable = getText();
		int end = getSelectionEnd();
		// get the starting position for the token
		int start = tokenizer.findTokenStart(editable, end);
		// Empty when there is no selection; otherwise the text from the current token start up to
		// the cursor.
		return end != -1 ? TextUtils.substring(editable, start, end) : "";
	}

	public void deleteCurrentText() {
		Editable editable = getText();
		int end = getSelectionEnd();
		// get the starting position for the token
		int start = tokenizer.findTokenStart(editable, end);
		if (start != -1 && end != -1) {
			editable.delete(start, end);
		}
	}

    private float maxTextWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * With CommaTokenizer, a URI a@b becomes "<a@b>, ", which is four characters longer than the
	 * URI.
	 */
	private SpannableStringBuilder buildSpannableForText(CharSequence text) {
		// replace the text with a tag (need the text so text watchers are notified properly)
		return new SpannableStringBuilder(tokenizer.terminateToken("<"+text+">"));
	}

	private TokenImageSpan buildSpanForObject(ParticipantData buddy, SpannableStringBuilder ssb, boolean isSelected) {
		// create the view
		View tokenView = getView(buddy, isSelected);

		// create a span from the view
		Drawable d = convertViewToDrawable(tokenView);
		// The source drops the trailing space, giving "<a@b>," for a@b.
		return new TokenImageSpan(d,  ssb.toString().substring(0, ssb.length() - 1), buddy);
	}

	public void addBuddy(final ParticipantData buddy) {

		// Queued on the UI thread, so the text is unchanged when this returns. A buddy already
		// shown, by equals, is ignored. mBuddies is filled by the span watcher once the span is
		// set.
		post(new Runnable() {
			@Override
			public void run() {

				if(!mBuddies.contains(buddy)) {
					// generate the spannable representation of the contact
					SpannableStringBuilder ssb = buildSpannableForText(buddy.getContactUri());
					// generate the span itself
					TokenImageSpan tokenSpan = buildSpanForObject(buddy, ssb, false);
					// generate the span used to remove the token when the user clicks on the text
					TokenClickableSpan clickSpan = new TokenClickableSpan();
					// If there is anything in the text being entered, remove it
					if (getCurrentFilterText().length() > 0) {
						deleteCurrentText();
					}
					// insert the token at the end of the text
					Editable editable = getText();
					if (editable != null) {
						int start = editable.length();
						// For example, empty text and URI a@b give ssb "<a@b>, " of length 7. The
						// spans then cover 0 to 6, and the trailing space stays outside.
						int end = start + ssb.length() - 1;
						editable.append(ssb);
						// Exclusive at both edges, so typing next to a chip does not extend it.
						editable.setSpan(tokenSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						editable.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						setSelection(editable.length());
					}
				}

			}
		});

	}

	public void removeBuddy(final ParticipantData buddy) {

		post(new Runnable() {
			@Override
			public void run() {

				Editable text = getText();
				if (text != null) {
					TokenImageSpan[] list = text.getSpans(0, text.length(), TokenImageSpan.class);
					for (TokenImageSpan span : list) {
						if (span.getBuddy().equals(buddy)) {
							// The +1 also deletes the trailing space outside the span. Deleting
							// the text drops the span, and the watcher then updates mBuddies and
							// the listener. Every chip equal to the buddy is removed.
							text.delete(text.getSpanStart(span), text.getSpanEnd(span) + 1);
						}
					}
				}
			}
		});
	}

	/**
	 * Renders the chip view off-screen, with width capped at the field's text width and height as
	 * large as needed. It is then drawn into an ARGB_8888 bitmap whose bounds size the image span.
	 */
	protected Drawable convertViewToDrawable(View view) {
		//WidthMeasureSpec: the view may take at most the width available for text
		//HeightMeasureSpec: the height is left unspecified
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)maxTextWidth(), MeasureSpec.AT_MOST);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(widthMeasureSpec, heightMeasureSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// create a bitmap to hold the view image
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// bind the bitmap to a canvas
		Canvas c = new Canvas(b);
		// draw the view onto the canvas
		view.draw(c);
		// translate the canvas image to a drawable
		Context ctx = getContext();
		assert ctx != null;
		BitmapDrawable d = new BitmapDrawable(ctx.getResources(), b);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

	/**
	 * Finds the buddy through the paired image span, then removes every chip for that buddy on a
	 * later UI pass.
	 */
	private void removeToken(TokenClickableSpan clickableSpan) {
		TokenImageSpan token = getImageToken(clickableSpan);
		if(token != null){
			removeBuddy(token.getBuddy());
		}
	}

	/**
	 * A cursor landing just after a chip's comma is moved to the chip start. A selection that
	 * exactly covers a chip marks that chip selected. The setSelection call re-enters this method.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		Editable text = getText();
		TokenClickableSpan[] spans = text.getSpans(0, text.length(), TokenClickableSpan.class);
		for (TokenClickableSpan type : spans) {
			int tokenStart = text.getSpanStart(type);
			int tokenEnd = text.getSpanEnd(type);

			if (selStart == tokenEnd) {
				setSelection(tokenStart);
			}

			if(selStart == tokenStart && selEnd == tokenEnd) {
				deselectCurrentSelectedToken();
				changeTokenSelection(type, true);
			}
		}

		super.onSelectionChanged(selStart, selEnd);
	}

	/**
	 * Replaces the chip's spans with newly drawn ones over the same range. The swap must not reach
	 * mBuddies or the listener as a removal and an add. mSelectedSpan has to point to the new
	 * clickable span, since the old one is gone.
	 */
	private void changeTokenSelection(TokenClickableSpan clickableToken, boolean isSelected) {
		Editable text = getText();
		if(text != null) {
			TokenImageSpan imageToken = getImageToken(clickableToken);
			if(imageToken != null) {
				TokenImageSpan[] imageTokensList = text.getSpans(0, text.length(), TokenImageSpan.class);
				for(TokenImageSpan span : imageTokensList) {
					if(span.getBuddy().equals(imageToken.getBuddy())) {
						int spanStart = text.getSpanStart(clickableToken);
						int spanEnd = text.getSpanEnd(imageToken);

						//Need to prevent spanwatcher from getting called before it is added back again
						text.removeSpan(spanWatcher);
						text.removeSpan(imageToken);
						text.removeSpan(clickableToken);

						TokenImageSpan newImageToken = buildSpanForObject(imageToken.getBuddy(),
								buildSpannableForText(imageToken.getBuddy().getContactUri()), isSelected);

						text.setSpan(newImageToken, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						TokenClickableSpan newClickableToken = new TokenClickableSpan();
						text.setSpan(newClickableToken, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						text.setSpan(spanWatcher, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						if(isSelected) {
							mSelectedSpan = newClickableToken;
						} else {
							mSelectedSpan = null;
						}

					}
				}
			}
		}
	}

	private void deselectCurrentSelectedToken() {
		TokenClickableSpan[] clickableTokens = getText().getSpans(0, getText().length(), TokenClickableSpan.class);
		for(TokenClickableSpan clickableToken : clickableTokens) {
			if(clickableToken.equals(mSelectedSpan)) {
				changeTokenSelection(clickableToken, false);
			}
		}
	}

	/**
	 * Pairing by index requires every chip to hold exactly one span of each kind. Returns null
	 * when the clickable span is no longer in the text.
	 */
	private TokenImageSpan getImageToken(TokenClickableSpan clickableToken) {
		Editable text = getText();
		TokenImageSpan[] imageSpans = text.getSpans(0, text.length(), TokenImageSpan.class);
		TokenClickableSpan[] clickableSpans = text.getSpans(0, text.length(), TokenClickableSpan.class);

		// image and clickable spans are matched by their position in the span lists
		for(int i = 0; i < clickableSpans.length; i++) {
			if(clickableSpans[i] == clickableToken) {
				return imageSpans[i];
			}
		}
		return null;
	}

	/**
	 * The first tap selects a chip, tapping another chip moves the selection, and tapping the
	 * selected chip removes its buddy.
	 */
	private class TokenClickableSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			if(mSelectedSpan != null) {
				if(mSelectedSpan.equals(this)) {
					removeBuddy(getImageToken(this).getBuddy());
					changeTokenSelection(this, false);
				} else {
					changeTokenSelection(mSelectedSpan, false);
					changeTokenSelection(this, true);
				}
			} else {
				changeTokenSelection(this, true);
			}
		}
	}

	public static class TokenImageSpan extends ImageSpan {
        private ParticipantData mBuddy;

		public TokenImageSpan(Drawable d, String source, ParticipantData buddy) {
			super(d, source);
			mBuddy = buddy;
		}

		public ParticipantData getBuddy() { return mBuddy; }
	}

	/**
	 * mBuddies changes only here, so code that swaps image spans without dropping the buddy must
	 * detach this watcher first.
	 */
	private class TokenSpanWatcher implements SpanWatcher {
		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {
			// this is needed, the user could have selected a span tag.
			if (what instanceof TokenImageSpan) {
				TokenImageSpan token = (TokenImageSpan) what;
				mBuddies.add(token.getBuddy());
				if (listener != null) {
					listener.onTokenAdded(token.getBuddy());
				}
			}
		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
			// this is needed, the user could have selected a span tag.
			if (what instanceof TokenImageSpan) {
				TokenImageSpan token = (TokenImageSpan) what;
                mBuddies.remove(token.getBuddy());
				if (listener != null) {
					listener.onTokenRemoved(token.getBuddy());
				}
			}
		}

		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
			// make sure this is the right object and the user hasn't modified the span but is modifying surround area
			if (what != null && what instanceof TokenImageSpan && oend == nend) {
				//remove the chip, this will remove the object and notify the listener (via onSpanRemoved)
				int spanStart = text.getSpanStart(what);
				// Removing the span reports it through onSpanRemoved; the delete then removes the
				// first character of the chip text.
				text.removeSpan(what);
				Editable content = getText();
				if (content != null) {
					content.delete(spanStart, spanStart + 1);
				}
			}
		}
	}

	/**
	 * Keeps typing at the end. A single character inserted before the end is moved there, and a
	 * chip whose range holds the end of an edit is removed along with its text.
	 */
	private class TokenTextWatcher
		implements TextWatcher {

		/**
		 * Set while the watcher moves a character itself. This stops the nested callbacks from
		 * append and delete from overwriting the recorded edit or moving it again.
		 */
		private boolean mIsCharMoved;
		private int mTextStart;
		private int mCount;

		protected void removeToken(TokenImageSpan token, Editable text) {
			text.removeSpan(token);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// For example, typing one character at index 3 of a 10-character text gives length 11.
			// Since 3 is not 10, the character is appended and removed at 3. Pastes and deletions
			// have mCount other than 1 and stay where they are.
			if (!mIsCharMoved && mCount == 1 && mTextStart != (s.length() - 1)) {
				mIsCharMoved = true;
				s.append(s.charAt(mTextStart));
				s.delete(mTextStart, mTextStart + 1);
				mIsCharMoved = false;
				TokenTextView.this.setSelection(s.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!mIsCharMoved) {
				mTextStart = start;
				mCount = count;
			}
			Editable text = getText();
			if (text != null) {
				TokenImageSpan[] spans = text.getSpans(start, start + count, TokenImageSpan.class);
				for (TokenImageSpan token : spans) {
					int position = start + count;
					// Removes a chip when the end of the inserted text falls past its start and up
					// to its end. The span is removed before its text so the watcher reports the
					// removal.
					if (text.getSpanStart(token) < position && position <= text.getSpanEnd(token)) {
						int spanStart = text.getSpanStart(token);
						int spanEnd = text.getSpanEnd(token);
						removeToken(token, text);
						text.delete(spanStart, spanEnd);
					}
				}
			}

		}
	}

}
