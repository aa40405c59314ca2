package com.belsarex.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * Screen size and the small view helpers the message screens share. A size of 0 means wrap
 * content.
 */
public class Layout {
	public int screenWidth;
	public int screenHeight;

	public Layout(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	public static NinePatchDrawable getNinePatchDrawable(Context context, int id) {
		return (NinePatchDrawable) context.getResources().getDrawable(id, null);
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	private static int size(int size) {
		return size == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : size;
	}

	public static LinearLayout.LayoutParams getLinearLayoutParams(int width, int height) {
		return new LinearLayout.LayoutParams(size(width), size(height));
	}

	public static RelativeLayout.LayoutParams getRelativeLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(size(width), size(height));
	}

	public static ImageButton MyImageButton(Context context, int drawable, View.OnClickListener listener) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(drawable);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Shows the popup over the middle of the anchor's window; a touch outside closes it. An anchor
	 * not yet attached to a window shows it once attached.
	 */
	public void showPopup(final View anchor, LinearLayout content, final PopupWindow popWindow) {
		popWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popWindow.setOutsideTouchable(true);
		if (anchor.getWindowToken() != null) {
			popWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		} else {
			anchor.post(new Runnable() {
				@Override
				public void run() {
					popWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
				}
			});
		}
	}
}
