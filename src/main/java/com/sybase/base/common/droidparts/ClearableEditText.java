/*
 * Adds a clear button to an EditText. The right compound-drawable slot holds clearIcon while the
 * button shows and null otherwise, and visibility is worked out again on each focus change and,
 * while the field has focus, on each text change. A touch at or right of the icon's left edge is
 * consumed, and the text is cleared when the finger lifts.
 */
package com.sybase.base.common.droidparts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText with an "x" icon at its right end that clears the text. The icon shows while the field
 * has focus and holds text.
 */
public class ClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {

	private Drawable clearIcon;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is a square 1.5 times the text size: 16 px text gives a 24 px icon.
		int size = (int) (getTextSize() * 1.5f);
		clearIcon.setBounds(0, 0, size, size);
		setClearIconVisible(false);
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without focus the icon stays hidden, even when text is set in code.
				if (isFocused()) {
					setClearIconVisible(s.length() > 0);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		Drawable right = visible ? clearIcon : null;
		// Only the right slot changes; the other three compound drawables are kept, and nothing is
		// reset when the slot already holds the wanted drawable.
		if (d[2] != right) {
			setCompoundDrawables(d[0], d[1], right, d[3]);
		}
	}

	private boolean isClearIconVisible() {
		return getCompoundDrawables()[2] == clearIcon;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (isClearIconVisible()) {
			// With a width of 300, right padding of 10 and a 24-wide icon, touches at x >= 266 hit
			// the icon.
			int iconLeft = getWidth() - getPaddingRight() - clearIcon.getBounds().width();
			if (event.getX() >= iconLeft) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
				}
				// Returning true for every event of the gesture, not only the release, keeps the
				// EditText from handling the touch itself, so tapping the icon does not move the
				// cursor.
				return true;
			}
		}
		return false;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		setClearIconVisible(hasFocus && getText().length() > 0);
	}
}
