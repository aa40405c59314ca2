package com.belsarex.customer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsarex.service.Layout;
import com.belsarex.service.NannyDatabaseHelper;

/**
 * Lists the stored nannies: image when stored, name and date. Asks the server for them on resume
 * and rebuilds the list when they arrive (NANNY_RESP).
 */
public class NannyFragment extends Fragment {
	private LinearLayout linearLayout;
	private NannyDatabaseHelper nannyDbHelper;
	private BroadcastReceiver messageReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View swipeView = inflater.inflate(R.layout.nanny_fragment, container, false);
		linearLayout = swipeView.findViewById(R.id.linearLayout1);
		nannyDbHelper = new NannyDatabaseHelper(getActivity());
		messageReceiver = new UIReceiver();
		return swipeView;
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
				new IntentFilter(getClass().getSimpleName()));
		buildList();
		MyService.requestAction(getActivity(), MyMessageHandler.NANNY_REQ);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
	}

	private void buildList() {
		linearLayout.removeAllViews();
		for (ContentValues row : nannyDbHelper.getRows(null, "ORDER BY date DESC")) {
			LinearLayout item = new LinearLayout(getActivity());
			item.setGravity(Gravity.CENTER_VERTICAL);
			byte[] image = row.getAsByteArray("image");
			if (image != null) {
				ImageView iv = new ImageView(getActivity());
				iv.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
				iv.setAdjustViewBounds(true);
				iv.setMaxHeight(120);
				iv.setMaxWidth(120);
				item.addView(iv, Layout.getLinearLayoutParams(0, 0));
			}
			LinearLayout texts = new LinearLayout(getActivity());
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(16, 8, 0, 8);
			TextView name = new TextView(getActivity());
			name.setText(row.getAsString("name"));
			name.setTextSize(18);
			name.setTypeface(null, Typeface.BOLD);
			name.setTextColor(Color.BLACK);
			texts.addView(name);
			TextView date = new TextView(getActivity());
			date.setText(row.getAsString("date"));
			date.setTextColor(Color.GRAY);
			texts.addView(date);
			item.addView(texts, Layout.getLinearLayoutParams(0, 0));
			linearLayout.addView(item, Layout.getLinearLayoutParams(0, 0));
		}
	}

	public class UIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("ACTION", 0) == MyMessageHandler.NANNY_RESP) buildList();
		}
	}

	public static NannyFragment newInstance(int position) {
		NannyFragment swipeFragment = new NannyFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		swipeFragment.setArguments(args);
		return swipeFragment;
	}
}
