/*
 * Builds a small pop-up menu: a horizontal LinearLayout track sits inside a PopupWindow and holds
 * one clickable TextView for each ActionItem added. A click reports the item's position and action
 * id to the listener, if one is set, and then closes the bubble unless the item is sticky. show
 * measures the track as it stands at that moment and places the window centred on the anchor,
 * clamped to the screen.
 */
package com.sybase.base.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pop-up bubble showing a row of ActionItems next to an anchor view.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * May stay null: clicks then only close the bubble, or leave it open for sticky items.
	 */
	private OnActionItemClickListener listener = null;

	public QuickAction(Context context) {
		this.context = context;

		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.HORIZONTAL);
		int pad = dp(6);
		track.setPadding(pad, pad, pad, pad);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(Color.argb(0xEE, 0x22, 0x22, 0x22));
		bubble.setCornerRadius(dp(8));
		track.setBackgroundDrawable(bubble);

		window = new PopupWindow(context);
		window.setContentView(track);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for touches outside the bubble to dismiss it.
		window.setBackgroundDrawable(new GradientDrawable());
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		// pos is the index this item gets in actionItems, and the click listener below captures
		// it; nothing here removes items, so the index stays valid.
		final int pos = actionItems.size();
		actionItems.add(action);

		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		int pad = dp(8);
		item.setPadding(pad, pad, pad, pad);
		if (action.getIcon() != null) {
			// The icon goes in the top slot, so it is drawn above the title.
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
			item.setCompoundDrawablePadding(dp(2));
		}
		item.setClickable(true);
		item.setFocusable(true);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActionItem clicked = actionItems.get(pos);
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, clicked.getActionId());
				}
				// A sticky item still reports its click, but the bubble stays open for further
				// choices.
				if (!clicked.isSticky()) {
					dismiss();
				}
			}
		});
		track.addView(item, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the bubble below the anchor, or above it when there is no room below.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// Measuring with UNSPECIFIED gives the bubble's natural size before it is laid out, and
		// that size is needed to position it.
		track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = track.getMeasuredWidth();
		int height = track.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		int x = anchorRect.centerX() - width / 2;
		// Centred on the anchor, then clamped to the screen: with the anchor centre at 100, width
		// 300 and a 480 screen, x = -50 becomes 0; with the centre at 400, x = 250 becomes 480 -
		// 300 = 180.
		x = Math.max(0, Math.min(x, screenWidth - width));
		int y = anchorRect.bottom;
		// When the bubble would run past the bottom of the screen, it goes above the anchor
		// instead, with its top clamped at 0.
		if (y + height > screenHeight) {
			y = Math.max(0, anchorRect.top - height);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	/**
	 * Converts dp to pixels for the current density: at density 2.0, dp(6) is 12 pixels.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
