package com.belsarex.service;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A popup of text lines and an optional spinner, closed by a touch outside it.
 */
public class EditPopup {
	private final Activity activity;
	private final Layout layout;
	private final LinearLayout content;
	private final PopupWindow popWindow;

	public EditPopup(Activity activity) {
		this.activity = activity;
		layout = new Layout(activity);
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		Layout.setBackground(content, Layout.getNinePatchDrawable(activity, R.drawable.wpatch));
		popWindow = new PopupWindow(content);
		popWindow.setFocusable(true);
	}

	public void addText(String text, int colour) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextColor(colour);
		tv.setTextSize(18);
		content.addView(tv, Layout.getLinearLayoutParams(0, 0));
	}

	public void addProgress() {
		content.addView(new ProgressBar(activity), Layout.getLinearLayoutParams(0, 0));
	}

	public void show(View anchor) {
		layout.showPopup(anchor, content, popWindow);
	}

	public void dismiss() {
		popWindow.dismiss();
	}
}
